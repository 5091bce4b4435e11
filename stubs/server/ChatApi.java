// Stand-in for the app's backend: 1:1 rooms and messages,
// blacklist and friend rows, reports.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Msg;
import com.weldeno.talk.server.Store.Report;
import com.weldeno.talk.server.Store.Room;
import com.weldeno.talk.server.Store.User;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ChatApi {

    private ChatApi() {
    }

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("messageWrite.do", q -> {
            User from = st.user(q.s("from_user_id")), to = st.user(q.s("to_user_id"));
            if (from == null || !"Y".equals(from.use_yn) || q.s("memo").isEmpty()) return Http.fail("0001");
            if (to == null || !"Y".equals(to.use_yn)) return Http.fail("0002");
            if (Store.find(st.blacks, to.user_id, from.user_id) != null || Store.find(st.blacks, from.user_id, to.user_id) != null) {
                return Http.fail("0003");
            }
            // a man pays talk_msg_out_point for the first message; the talk after it is free
            int cost = Store.male(from) ? st.setting("talk_msg_out_point") : 0;
            if (from.user_point < cost) return Http.fail("0004");
            from.user_point -= cost;
            Room r = null;
            for (Room x : st.rooms) {
                if (!x.deleted && (x.from_id.equals(from.user_id) && x.to_id.equals(to.user_id) || x.from_id.equals(to.user_id) && x.to_id.equals(from.user_id))) r = x;
            }
            if (r == null) {
                r = new Room();
                r.seq = st.next();
                r.from_id = from.user_id;
                r.to_id = to.user_id;
                r.point_user_id = q.s("point_user_id").isEmpty() ? to.user_id : q.s("point_user_id");
                st.rooms.add(r);
            }
            add(st, r, from.user_id, q.s("memo"), "");
            return Http.put(Http.ok(), "message_key", String.valueOf(r.seq), "memo", q.s("memo"));
        });
        m.put("insertChatMsg.do", q -> chat(st, q, false));
        m.put("insertChatMsg.json", q -> chat(st, q, true));
        m.put("myMsgList.do", q -> {
            String me = q.s("user_id");
            if (st.user(me) == null) return Http.result("00");
            List<Room> mine = new ArrayList<>();
            for (Room r : st.rooms) if (!r.deleted && (r.from_id.equals(me) || r.to_id.equals(me))) mine.add(r);
            mine.sort(Comparator.comparing((Room r) -> r.last).reversed());
            List<JSONObject> rows = new ArrayList<>();
            for (Room r : mine) {
                String other = r.from_id.equals(me) ? r.to_id : r.from_id;
                User u = st.user(other);
                String confirm = "Y";
                for (Msg x : st.messages) if (x.room == r.seq && x.to_id.equals(me) && !x.read) confirm = "N";
                JSONObject o = Http.obj("seq", String.valueOf(r.seq), "user_id", other, "confirm", confirm, "memo", r.memo,
                        "chat_point", "0", "point_user_id", r.point_user_id, "mode", "talk", "talk_img", "", "cam_img", "");
                userCols(o, u, q);
                Store.ago(o, r.last);
                rows.add(o);
            }
            return Http.list("result", rows);
        });
        m.put("chatMsgUpdate.do", q -> {
            Room r = st.room(q.i("message_key", -1));
            if (r == null) return Http.fail("0001");
            for (Msg x : st.messages) if (x.room == r.seq && x.to_id.equals(q.s("user_id"))) x.read = true;
            return Http.ok();
        });
        m.put("messageDelete.do", q -> {
            Room r = st.room(q.i("seq", -1));
            String to = q.s("to_user_id");
            if (r == null || !to.isEmpty() && !to.equals(r.from_id) && !to.equals(r.to_id)) return Http.fail("0001");
            r.deleted = true;
            return Http.ok();
        });
        m.put("messageAllDelete.do", q -> {
            String me = q.s("user_id");
            if (st.user(me) == null) return Http.fail("0001");
            for (Room r : st.rooms) if (r.from_id.equals(me) || r.to_id.equals(me)) r.deleted = true;
            return Http.ok();
        });
        m.put("getBlackList.json", q -> Http.result(Store.find(st.blacks, q.s("user_id"), q.s("black_user_id")) != null ? "01" : "00"));
        m.put("deleteBlackList.do", q -> Http.result(unblock(st, q) ? "01" : "00"));
        m.put("insertTalkBlock.do", q -> {
            if (q.s("user_id").isEmpty() || q.s("black_user_id").isEmpty()) return Http.fail("0001");
            st.addBlack(q.s("user_id"), q.s("black_user_id"));
            return Http.ok();
        });
        m.put("deleteTalkBlock.do", q -> {
            unblock(st, q);
            return Http.ok();
        });
        m.put("myFriendDelete.do", q -> Http.result(st.friends.removeIf(p -> p.seq == q.i("seq", -1)) ? "01" : "00"));
        m.put("insertReport.do", q -> {
            if (st.user(q.s("user_id")) == null || q.s("to_user_id").isEmpty()) return Http.fail("0001");
            Report r = new Report();
            r.seq = st.next();
            r.user_id = q.s("user_id");
            r.to_user_id = q.s("to_user_id");
            r.to_user_name = q.s("to_user_name");
            r.memo = q.s("memo");
            r.memo_type = q.s("memo_type");
            st.reports.add(r);
            return Http.ok();
        });
    }

    private static boolean unblock(Store st, Http.Req q) {
        return st.blacks.removeIf(p -> p.a.equals(q.s("user_id")) && p.b.equals(q.s("black_user_id")));
    }

    /** insertChatMsg.do (text) and .json (a picture): a message in an existing room. */
    private static JSONObject chat(Store st, Http.Req q, boolean withFile) {
        Room r = st.room(q.i("message_key", -1));
        String from = q.s("from_user_id");
        User sender = st.user(from);
        if (r == null || sender == null || !from.equals(r.from_id) && !from.equals(r.to_id)) return Http.fail("0001");
        if (r.deleted) return Http.result("02");
        String to = from.equals(r.from_id) ? r.to_id : r.from_id;
        if (Store.find(st.blacks, to, from) != null) return Http.fail("0003");
        int cost = Math.max(0, q.i("out_chat_point", 0));
        if (sender.user_point < cost) return Http.fail("0004");
        String memo = q.s("memo"), name = "";
        if (withFile) {
            Http.Upload f = q.file();
            if (f == null) return Http.fail("0001");
            name = st.newName(f.filename);
            st.saveImage("upload/talk/" + from + "/", name, f.data);
            memo = "[FILE]https://" + q.host + "/upload/talk/" + from + "/thum/thum_" + name;
        }
        if (memo.isEmpty()) return Http.fail("0001");
        sender.user_point -= cost;
        add(st, r, from, memo, name);
        return Http.put(Http.ok(), "message_key", String.valueOf(r.seq), "file_name", name, "memo", memo);
    }

    private static void add(Store st, Room r, String from, String memo, String file) {
        Msg x = new Msg();
        x.seq = st.next();
        x.room = r.seq;
        x.from_id = from;
        x.to_id = from.equals(r.from_id) ? r.to_id : r.from_id;
        x.memo = memo;
        x.file_name = file;
        st.messages.add(x);
        r.memo = memo;
        r.last = x.reg_date;
    }

    /** The member's columns of a list row (blank when the account is gone), with km from my_lat/my_lon. */
    static void userCols(JSONObject o, User u, Http.Req q) {
        Http.put(o, "user_name", u == null ? "" : u.user_name, "user_sex", u == null ? "" : u.user_sex,
                "user_age", u == null ? "" : u.user_age, "user_img", u == null ? "" : u.user_img,
                "user_bbs_point", u == null ? 0 : u.user_bbs_point, "locale", u == null ? "" : u.locale,
                "locale_name", u == null ? "" : u.locale_name, "title", u == null ? "" : u.memo,
                "lat", String.valueOf(u == null ? 100.0 : u.lat), "km", Store.km(u, q));
    }
}
