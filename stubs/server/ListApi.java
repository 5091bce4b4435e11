// Stand-in for the app's backend: the paged lists (members
// nearby, image talk, photo board, group rooms, my blacklist, my friends). pageNum counts from 1.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Group;
import com.weldeno.talk.server.Store.Pair;
import com.weldeno.talk.server.Store.Photo;
import com.weldeno.talk.server.Store.Post;
import com.weldeno.talk.server.Store.User;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class ListApi {

    private ListApi() {
    }

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("talkGpsList.json", q -> nearby(st, q));
        m.put("talkGpsListNew.json", q -> nearby(st, q));
        m.put("imgTalkList.json", q -> {
            List<Post> all = board(st, q.s("search_sex"), null);
            List<JSONObject> rows = new ArrayList<>();
            for (Post p : Http.page(all, q.i("pageNum", 1), 20)) {
                User u = st.user(p.user_id);
                Photo ph = PhotoApi.photo(st, p.user_id, p.file);
                JSONObject o = Http.obj("user_name", u.user_name, "contents", p.contents, "user_id", u.user_id, "user_sex", u.user_sex,
                        "user_age", u.user_age, "file_name", p.file, "user_image", u.user_img, "img_view", ph == null ? "Y" : ph.view_yn,
                        "viiew_no_image", "", "good_cnt", u.good_cnt, "status", "Y", "locale", u.locale, "locale_name", u.locale_name,
                        "block_yn", Store.find(st.blacks, q.s("user_id"), u.user_id) != null ? "Y" : "N");
                Store.ago(o, p.reg_date);
                rows.add(o);
            }
            return Http.put(Http.list("result", rows), "bbsCount", all.size());
        });
        m.put("photoTalkList.json", q -> photoBoard(st, q, board(st, q.s("search_photo_sex"), null)));
        m.put("photoTalkMyList.json", q -> photoBoard(st, q, board(st, "", q.s("user_id"))));
        m.put("groupTalkList.json", q -> {
            List<Group> all = new ArrayList<>();
            for (Group g : st.groups.values()) {
                User o = st.user(g.user_id);
                if (q.s("search_sex").isEmpty() || o != null && o.user_sex.equals(q.s("search_sex"))) all.add(0, g);
            }
            List<JSONObject> rows = new ArrayList<>();
            for (Group g : Http.page(all, q.i("pageNum", 1), 20)) {
                User o = st.user(g.user_id);
                boolean in = st.member(g.talk_code, q.s("user_id")) != null && "Y".equals(st.member(g.talk_code, q.s("user_id")).use_yn);
                rows.add(Http.obj("talk_code", g.talk_code, "talk_user_cnt", g.talk_user_cnt, "talk_user_gender", g.talk_user_gender,
                        "user_name", o == null ? "" : o.user_name, "title", g.title, "contents", g.contents, "user_id", g.user_id,
                        "user_sex", o == null ? "" : o.user_sex, "user_area", o == null ? "" : o.locale_name,
                        "user_age", o == null ? "" : o.user_age, "talk_img", g.img, "admin_user_img", o == null ? "" : o.user_img,
                        "sub_admin_user_img", "", "reg_date", Store.fmt(g.reg_date), "last_login_day", o == null ? 0 : Store.days(o.last_login),
                        "in_member_yn", in ? 1 : 0, "in_member_cnt", st.activeMembers(g.talk_code), "msg_cnt", GroupApi.messages(st, g.talk_code)));
            }
            return Http.put(Http.list("result", rows), "bbsCount", all.size());
        });
        m.put("myBlackList.do", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Pair p : Http.page(pairs(st.blacks, q.s("user_id")), q.i("pageNum", 1), 20)) {
                JSONObject o = Http.obj("seq", String.valueOf(p.seq), "user_id", p.a, "black_user_id", p.b);
                ChatApi.userCols(o, st.user(p.b), q);
                rows.add(o);
            }
            return Http.list("result", rows);
        });
        m.put("myFriendList.do", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Pair p : Http.page(pairs(st.friends, q.s("user_id")), q.i("pageNum", 1), 20)) {
                User u = st.user(p.b);
                boolean n = u == null;
                rows.add(Http.obj("seq", String.valueOf(p.seq), "my_id", p.a, "to_user_id", p.b, "to_user_name", n ? "" : u.user_name,
                        "to_user_sex", n ? "" : u.user_sex, "to_user_age", n ? "" : u.user_age, "user_file", n ? "" : u.user_img,
                        "to_locale", n ? "" : u.locale, "to_locale_name", n ? "" : u.locale_name, "lat", String.valueOf(n ? 100.0 : u.lat),
                        "lon", String.valueOf(n ? 100.0 : u.lng), "km", Store.km(u, q), "title", n ? "" : u.memo,
                        "user_bbs_point", n ? 0 : u.user_bbs_point));
            }
            return Http.list("result", rows);
        });
    }

    /** talkGpsList(.New): active members but me, by distance when my position is known, else by last login. */
    private static JSONObject nearby(Store st, Http.Req q) {
        String area = q.s("search_area");
        List<User> all = new ArrayList<>();
        for (User u : st.users.values()) {
            if (!"Y".equals(u.use_yn) || u.user_id.equals(q.s("user_id"))) continue;
            if (!q.s("search_sex").isEmpty() && !u.user_sex.equals(q.s("search_sex"))) continue;
            if (!area.isEmpty() && !"전체".equals(area) && !u.locale_name.equals(area)) continue;
            all.add(u);
        }
        all.sort(Comparator.comparing((User u) -> u.last_login).reversed());
        if ("Y".equals(q.s("gps_yn"))) all.sort(Comparator.comparingDouble(u -> Store.km(u, q).isEmpty() ? Double.MAX_VALUE : Double.parseDouble(Store.km(u, q))));
        List<JSONObject> rows = new ArrayList<>();
        for (User u : Http.page(all, q.i("pageNum", 1), 20)) {
            JSONObject o = Http.obj("user_id", u.user_id, "user_area", u.locale_name, "talk_img", "", "last_login_day", Store.days(u.last_login),
                    "best_talk", "N", "talk_type", "talk", "badgeList", "", "badgeListCnt", 0);
            ChatApi.userCols(o, u, q);
            Store.ago(o, u.last_login);
            rows.add(o);
        }
        return Http.put(Http.list("result", rows), "bbsCount", all.size());
    }

    /** photoTalkList/photoTalkMyList: 15 a page; "인기" puts the most liked members first. */
    private static JSONObject photoBoard(Store st, Http.Req q, List<Post> all) {
        if ("인기".equals(q.s("search_photo_top"))) all.sort(Comparator.comparingInt((Post p) -> -st.user(p.user_id).good_cnt));
        List<JSONObject> rows = new ArrayList<>();
        for (Post p : Http.page(all, q.i("pageNum", 1), 15)) {
            User u = st.user(p.user_id);
            Photo ph = PhotoApi.photo(st, p.user_id, p.file);
            int imgs = 0;
            for (Photo x : st.photos) if (x.user_id.equals(u.user_id)) imgs++;
            rows.add(Http.obj("seq", String.valueOf(p.seq), "user_name", u.user_name, "user_id", u.user_id, "user_sex", u.user_sex,
                    "user_age", u.user_age, "user_bbs_point", u.user_bbs_point, "file_name", p.file, "locale", u.locale,
                    "locale_name", u.locale_name, "lat", String.valueOf(u.lat), "last_login_day", Store.days(u.last_login),
                    "img_cnt", imgs, "good_cnt", u.good_cnt, "km", Store.km(u, q), "image_profile_reservation", ph == null ? "N" : ph.profile));
        }
        return Http.put(Http.list("result", rows), "bbsCount", all.size());
    }

    /** Board posts of active members, newest first; sex "" = all, owner null = everyone's. */
    private static List<Post> board(Store st, String sex, String owner) {
        List<Post> out = new ArrayList<>();
        for (Post p : st.posts) {
            User u = st.user(p.user_id);
            if (u == null || !"Y".equals(u.use_yn) || !sex.isEmpty() && !sex.equals(u.user_sex) || owner != null && !owner.equals(p.user_id)) continue;
            out.add(0, p);
        }
        return out;
    }

    private static List<Pair> pairs(List<Pair> list, String a) {
        List<Pair> out = new ArrayList<>();
        for (Pair p : list) if (p.a.equals(a)) out.add(p);
        return out;
    }
}
