// Stand-in for the app's backend: accounts, settings of an
// account, push tokens, positions, points, likes and cash-out requests.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Bank;
import com.weldeno.talk.server.Store.Member;
import com.weldeno.talk.server.Store.Pair;
import com.weldeno.talk.server.Store.Photo;
import com.weldeno.talk.server.Store.User;

import org.json.simple.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class AccountApi {

    private AccountApi() {
    }

    /** getHomePoint.json's price keys, all from the seed settings. */
    private static final String[] TARIFFS = {"talk_day_point", "day_login_point", "day_limit_point", "talk_msg_out_point",
            "cam_msg_out_point", "cam_out_user_point", "cam_out_start_point", "cam_in_user_point", "phone_msg_out_point",
            "phone_out_start_point", "phone_out_user_point", "phone_in_user_point", "cam_out_best", "cam_out_badge",
            "group_20", "group_30", "group_50", "group_in"};

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("insertUser.do", q -> {
            String id = q.s("user_id");
            if (id.isEmpty() || st.user(id) != null) return Http.fail("0001");
            for (User o : st.users.values()) if (o.user_name.equals(q.s("user_name"))) return Http.result("02");
            if (q.s("user_name").isEmpty()) return Http.fail("0003");
            User u = st.addUser(id, q.s("user_name"), q.s("user_sex"), q.s("user_age"));
            u.memo = q.s("user_memo");
            u.user_phone = q.s("user_phone");
            u.locale = q.s("locale");
            u.locale_name = q.s("user_nation");
            if (!q.s("noti_yn").isEmpty()) u.noti_yn = q.s("noti_yn");
            return Http.ok();
        });
        m.put("getUser.json", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.result("00");
            if ("Y".equals(u.use_yn)) u.last_login = Store.now();
            return Http.put(Http.ok(), "use_yn", u.use_yn, "out_diff", Store.days(u.out_date), "user_name", u.user_name,
                    "user_sex", u.user_sex, "user_age", u.user_age, "noti_yn", u.noti_yn, "connect_push", u.connect_push,
                    "inapp_cnt", u.inapp_cnt, "filter_str", st.settings.getOrDefault("filter_str", ""), "sms_auth", u.sms_auth);
        });
        m.put("getUserBlock.json", q -> {
            User u = st.user(q.s("user_id"));
            boolean on = u != null && ("X".equals(u.use_yn) || "A".equals(u.use_yn)) && !u.block_end.isEmpty()
                    && u.block_end.compareTo(Store.fmt(Store.now())) > 0;
            return Http.put(Http.result(on ? "01" : "00"), "block_memo", on ? u.block_memo : "", "end_date", on ? u.block_end : "");
        });
        m.put("userOut.do", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null || !"Y".equals(u.use_yn)) return Http.fail("0001");
            u.use_yn = "N";
            u.out_date = Store.now();
            u.user_point = 0;
            u.user_bbs_point = 0;
            u.user_r = 0;
            return Http.ok();
        });
        m.put("outUserSave.do", q -> {
            String id = q.s("user_id");
            User u = st.user(id);
            if (u == null || !"N".equals(u.use_yn)) return Http.fail("0001");
            st.users.remove(id);
            st.members.removeIf(x -> x.user_id.equals(id));
            st.friends.removeIf(p -> p.a.equals(id) || p.b.equals(id));
            st.blacks.removeIf(p -> p.a.equals(id) || p.b.equals(id));
            st.tokens.remove(id);
            for (Store.Room r : st.rooms) if (r.from_id.equals(id) || r.to_id.equals(id)) r.deleted = true;
            return Http.ok();
        });
        m.put("getUserInfo.json", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.result("00");
            return Http.put(Http.ok(), "user_name", u.user_name, "user_sex", u.user_sex, "user_age", u.user_age, "user_img", u.user_img,
                    "good_cnt", u.good_cnt, "talk_contents", u.memo, "user_bbs_point", u.user_bbs_point,
                    "noti_yn", u.noti_yn, "recommend", u.recommend);
        });
        m.put("updateUser.do", q -> {
            User u = st.user(q.s("user_id"));
            String name = q.s("user_name_new");
            if (u == null || name.isEmpty()) return Http.fail("0001");
            for (User o : st.users.values()) if (o != u && o.user_name.equals(name)) return Http.fail("0002");
            u.user_name = name;
            u.memo = q.s("user_memo");
            if (!q.s("user_age").isEmpty()) u.user_age = q.s("user_age");
            // once a day, and only while the balance is at most day_limit_point
            String save;
            if (LocalDate.now().equals(u.point_day)) save = "N";
            else if (u.user_point > st.setting("day_limit_point")) save = "Y2";
            else {
                u.user_point += st.setting("day_login_point");
                u.point_day = LocalDate.now();
                save = "Y1";
            }
            return Http.put(Http.ok(), "point_save", save);
        });
        m.put("updateConfig.do", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.fail("0001");
            if (!q.s("noti_yn").isEmpty()) u.noti_yn = q.s("noti_yn");
            if (!q.s("recommend").isEmpty()) u.recommend = q.s("recommend");
            return Http.ok();
        });
        m.put("updateToken.do", q -> {
            if (q.s("user_id").isEmpty() || q.s("fcm_token").isEmpty()) return Http.fail("0001");
            st.tokens.put(q.s("user_id"), q.s("fcm_token"));
            return Http.ok();
        });
        m.put("getFcmCnt.json", q -> {
            int n = 0;
            for (String t : st.tokens.values()) if (t.equals(q.s("fcm_token"))) n++;
            return Http.put(Http.ok(), "fcm_cnt", n);
        });
        m.put("updateUserGps.do", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.fail("0001");
            double lat = q.d("latitude", 100.0), lng = q.d("longitude", 100.0);
            boolean known = lat < 100 && Math.abs(lat) <= 90 && Math.abs(lng) <= 180;
            u.lat = known ? lat : 100.0;
            u.lng = known ? lng : 100.0;
            return Http.ok();
        });
        m.put("sendPush.json", q -> {
            if (st.user(q.s("user_id")) == null) return Http.result("00");
            st.connectPushes.add(q.s("user_id"));
            return Http.ok();
        });
        m.put("getHomePoint.json", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.result("00");
            int rooms = 0, blocks = 0;
            for (Member x : st.members) if (x.user_id.equals(u.user_id) && "Y".equals(x.use_yn)) rooms++;
            for (Pair p : st.blacks) if (p.a.equals(u.user_id)) blocks++;
            String photoSeq = "";
            for (Photo p : st.photos) if (p.user_id.equals(u.user_id) && "Y".equals(p.profile)) photoSeq = String.valueOf(p.seq);
            JSONObject r = Http.put(Http.ok(), "user_point", u.user_point, "user_bbs_point", u.user_bbs_point, "user_r", u.user_r,
                    "user_cnt", rooms, "block_cnt", blocks, "now_point_cnt", u.user_point, "photo_seq", photoSeq,
                    "user_sex", u.user_sex, "sms_auth", u.sms_auth, "user_image", u.user_img, "user_memo", u.memo, "talk_memo", u.memo);
            for (String k : TARIFFS) r.put(k, st.settings.getOrDefault(k, "0"));
            return r;
        });
        m.put("getPoint.json", q -> {
            User u = st.user(q.s("user_id"));
            return u == null ? Http.put(Http.result("00"), "point", 0) : Http.put(Http.ok(), "point", u.user_point);
        });
        m.put("getR.json", q -> {
            User u = st.user(q.s("user_id"));
            return u == null ? Http.put(Http.result("00"), "user_r", 0) : Http.put(Http.ok(), "user_r", u.user_r);
        });
        m.put("insertBank.do", q -> {
            User u = st.user(q.s("user_id"));
            int out = q.i("out_point", 0);
            if (u == null || out <= 0 || out > u.user_r) return Http.fail("0001");
            u.user_r -= out;
            Bank b = new Bank();
            b.seq = st.next();
            b.user_id = u.user_id;
            b.out_point = out;
            b.bank = q.s("bank");
            b.bank_num = q.s("bank_num");
            b.bank_name = q.s("bank_name");
            b.jumin1 = q.s("jumin1");
            b.jumin2 = q.s("jumin2");
            b.user_addr = q.s("user_addr");
            st.banks.add(b);
            return Http.ok();
        });
        m.put("myMoneyList.json", q -> {
            User u = st.user(q.s("user_id"));
            List<Bank> mine = new ArrayList<>();
            for (Bank b : st.banks) if (b.user_id.equals(q.s("user_id"))) mine.add(b);
            mine.sort(Comparator.comparingInt((Bank b) -> b.seq).reversed());
            List<JSONObject> rows = new ArrayList<>();
            for (Bank b : Http.page(mine, q.i("pageNum", 1), 20)) {
                rows.add(Http.obj("out_point", b.out_point, "bank_name", b.bank_name, "bank", b.bank, "bank_num", b.bank_num,
                        "stat", b.stat, "reg_date", Store.fmt(b.reg_date), "end_date", b.end_date,
                        "user_name", u == null ? "" : u.user_name, "user_id", b.user_id));
            }
            return Http.put(Http.list("result", rows), "myMoneyCount", mine.size());
        });
        m.put("updateGood.json", q -> {
            User u = st.user(q.s("user_id"));
            String me = q.s("my_user_id");
            if (u == null || me.isEmpty()) return Http.fail("0001");
            if (Store.find(st.likes, me, u.user_id) != null) return Http.result("02");
            st.pair(st.likes, me, u.user_id);
            u.good_cnt++;
            return Http.ok();
        });
        // declared in NaoService but never called: nothing is known of what they carry
        for (String n : new String[]{"insertVcChatLiveStart.do", "insertVcChatLiveEnd.do", "insertVcPhoneLiveStart.do",
                "insertVcPhoneLiveEnd.do", "saveInAppPointV7.do"}) {
            m.put(n, q -> Http.ok());
        }
    }
}
