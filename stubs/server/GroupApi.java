// Stand-in for the app's backend: group rooms, their images,
// memberships (password check, kicked state) and group messages.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Group;
import com.weldeno.talk.server.Store.GroupMsg;
import com.weldeno.talk.server.Store.Member;
import com.weldeno.talk.server.Store.User;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class GroupApi {

    private GroupApi() {
    }

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("groupTalkWrite.do", q -> write(st, q, false));
        m.put("groupTalkFileWrite.json", q -> write(st, q, true));
        m.put("groupTalkEdit.do", q -> edit(st, q, false));
        m.put("groupTalkFileEdit.json", q -> edit(st, q, true));
        m.put("groupTalkDelete.do", q -> {
            Group g = st.group(q.s("talk_code"));
            if (g == null || !g.user_id.equals(q.s("user_id"))) return Http.fail("0001");
            st.groups.remove(g.talk_code);
            st.members.removeIf(x -> x.talk_code.equals(g.talk_code));
            st.groupMessages.removeIf(x -> x.talk_code.equals(g.talk_code));
            dropImage(st, g);
            return Http.ok();
        });
        m.put("getGroupTalk.json", q -> {
            Group g = st.group(q.s("talk_code"));
            if (g == null) return Http.result("00");
            // talk_pass: the server checks the password itself and hands it to no one
            JSONObject r = Http.obj("talk_code", g.talk_code, "title", g.title, "contents", g.contents, "user_img", g.img,
                    "talk_user_cnt", g.talk_user_cnt, "talk_user_gender", g.talk_user_gender, "talk_pass", "",
                    "user_id", g.user_id, "in_member_cnt", st.activeMembers(g.talk_code),
                    "in_member_yn", active(st.member(g.talk_code, q.s("user_id"))) ? 1 : 0, "reg_date", Store.fmt(g.reg_date));
            return Http.put(Http.ok(), "result", r);
        });
        m.put("inMyTalkList.json", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Group g : mine(st, q.s("user_id"))) {
                User owner = st.user(g.user_id);
                String sub = "";
                for (Member x : st.members) {
                    if (x.talk_code.equals(g.talk_code) && "sub_admin".equals(x.talk_type) && st.user(x.user_id) != null) sub = st.user(x.user_id).user_name;
                }
                rows.add(Http.obj("talk_code", g.talk_code, "talk_user_cnt", g.talk_user_cnt, "talk_user_gender", g.talk_user_gender,
                        "title", g.title, "contents", g.contents, "user_id", g.user_id, "user_img", g.img, "admin_user_id", g.user_id,
                        "admin_user_mame", owner == null ? "" : owner.user_name, "sub_admin_user_mame", sub,
                        "reg_date", Store.fmt(g.reg_date), "in_member_yn", 1, "in_member_cnt", st.activeMembers(g.talk_code),
                        "msg_cnt", messages(st, g.talk_code)));
            }
            return Http.list("result", rows);
        });
        m.put("myTalkList.json", q -> {
            List<JSONObject> rows = new ArrayList<>();
            for (Group g : mine(st, q.s("user_id"))) {
                rows.add(Http.obj("talk_code", g.talk_code, "user_id", q.s("user_id"), "admin_check", g.user_id.equals(q.s("user_id")) ? "Y" : "N"));
            }
            return Http.list("result", rows);
        });
        m.put("myTalkMemberList.json", q -> {
            if (st.group(q.s("talk_code")) == null) return Http.result("00");
            List<JSONObject> rows = new ArrayList<>();
            for (Member x : st.members) {
                if (!x.talk_code.equals(q.s("talk_code"))) continue;
                User u = st.user(x.user_id);
                rows.add(Http.obj("seq", String.valueOf(x.seq), "talk_code", x.talk_code, "user_id", x.user_id, "talk_type", x.talk_type,
                        "memo", x.memo, "use_yn", x.use_yn, "reg_date", Store.fmt(x.reg_date), "user_sex", u == null ? "" : u.user_sex,
                        "user_age", u == null ? "" : u.user_age, "user_img", u == null ? "" : u.user_img,
                        "user_name", u == null ? "" : u.user_name));
            }
            return Http.list("result", rows);
        });
        m.put("insertTalkMember.do", q -> {
            Group g = st.group(q.s("talk_code"));
            User u = st.user(q.s("user_id"));
            if (g == null || u == null || !"Y".equals(u.use_yn)) return Http.fail("0006");
            Member x = st.member(g.talk_code, u.user_id);
            if (x != null && !"Y".equals(x.use_yn)) return Http.fail("0002");
            if (!g.talk_pass.isEmpty() && !g.talk_pass.equals(q.s("user_pass"))) return Http.fail("0001");
            if (x != null) return Http.ok();
            if (st.activeMembers(g.talk_code) >= count(g.talk_user_cnt)) return Http.fail("0003");
            if (("남".equals(g.talk_user_gender) || "여".equals(g.talk_user_gender)) && !g.talk_user_gender.equals(u.user_sex)) {
                return Http.fail("0005");
            }
            st.join(g.talk_code, u.user_id, "user").memo = q.s("memo");
            return Http.ok();
        });
        m.put("deleteTalkMember.do", q -> Http.result(st.members.removeIf(x -> x.talk_code.equals(q.s("talk_code"))
                && x.user_id.equals(q.s("user_id"))) ? "01" : "00"));
        m.put("updateTalkMemberType.do", q -> {
            Member x = st.member(q.s("talk_code"), q.s("user_id"));
            if (x == null) return Http.fail("0001");
            if (!q.s("use_yn").isEmpty()) x.use_yn = q.s("use_yn");
            if (!q.s("talk_type").isEmpty()) x.talk_type = q.s("talk_type");
            return Http.ok();
        });
        m.put("insertGroupChatMsg.do", q -> groupMsg(st, q, false));
        // a photo in a room (GroupChatActivity): stored like insertChatMsg.json's, the memo is "[FILE]" + its thumb URL
        m.put("insertGroupChatMsg.json", q -> groupMsg(st, q, true));
    }

    private static JSONObject groupMsg(Store st, Http.Req q, boolean withFile) {
        Group g = st.group(q.s("talk_code"));
        if (g == null || !active(st.member(g.talk_code, q.s("user_id"))) || q.s("memo").isEmpty() && q.s("file_name").isEmpty()
                || withFile && q.file() == null) {
            return Http.fail("0001");
        }
        GroupMsg x = new GroupMsg();
        x.seq = st.next();
        x.talk_code = g.talk_code;
        x.user_id = q.s("user_id");
        x.memo = q.s("memo");
        x.file_name = q.s("file_name");
        if (withFile) {
            x.file_name = st.newName(q.file().filename);
            st.saveImage("upload/talk/" + x.user_id + "/", x.file_name, q.file().data);
            x.memo = "[FILE]https://" + q.host + "/upload/talk/" + x.user_id + "/thum/thum_" + x.file_name;
        }
        st.groupMessages.add(x);
        return Http.put(Http.ok(), "talk_seq", String.valueOf(x.seq), "file_name", x.file_name);
    }

    /** groupTalkWrite.do / groupTalkFileWrite.json: a new room owned (and joined) by user_id. */
    private static JSONObject write(Store st, Http.Req q, boolean withFile) {
        User u = st.user(q.s("user_id"));
        String code = q.s("talk_code");
        if (u == null || !code.matches("[A-Za-z0-9\\-_.~%]+") || st.group(code) != null || q.s("title").isEmpty()) return Http.fail("0001");
        if (withFile && q.file() == null) return Http.fail("0001");
        // a man pays group_20, group_30 or group_50 by the room's headcount
        int cost = Store.male(u) ? st.setting("group_" + count(q.s("talk_user_cnt"))) : 0;
        if (u.user_point < cost) return Http.fail("0004");
        u.user_point -= cost;
        Group g = new Group();
        g.talk_code = code;
        g.user_id = u.user_id;
        g.talk_pass = q.s("talk_pass");
        fill(g, q);
        if (withFile) st.saveRoomImage(g, st.newName(q.file().filename), q.file().data);
        st.groups.put(code, g);
        st.join(code, u.user_id, "admin");
        return Http.put(Http.ok(), "talk_code", code, "user_img", g.img);
    }

    /** groupTalkEdit.do / groupTalkFileEdit.json: the owner changes the room (and its image). */
    private static JSONObject edit(Store st, Http.Req q, boolean withFile) {
        Group g = st.group(q.s("talk_code"));
        if (g == null || !g.user_id.equals(q.s("user_id")) || withFile && q.file() == null) return Http.fail("0001");
        fill(g, q);
        if (withFile) {
            dropImage(st, g);
            st.saveRoomImage(g, st.newName(q.file().filename), q.file().data);
        }
        return Http.put(Http.ok(), "talk_code", g.talk_code, "user_img", g.img);
    }

    private static void fill(Group g, Http.Req q) {
        if (!q.s("title").isEmpty()) g.title = q.s("title");
        g.contents = q.s("contents");
        if (!q.s("talk_user_cnt").isEmpty()) g.talk_user_cnt = q.s("talk_user_cnt");
        if (q.p.containsKey("talk_user_gender")) g.talk_user_gender = q.s("talk_user_gender");
    }

    private static void dropImage(Store st, Group g) {
        if (g.img.isEmpty()) return;
        st.removeImage("upload/talk/" + g.user_id + "/", g.img);
        st.files.remove("upload/talk/group/thum/thum_" + g.img);
        g.img = "";
    }

    /** The headcount in a text like "20" or "20명"; no limit when it has no digits. */
    private static int count(String text) {
        String d = text.replaceAll("\\D", "");
        return d.isEmpty() || d.length() > 6 ? Integer.MAX_VALUE : Integer.parseInt(d);
    }

    private static boolean active(Member x) {
        return x != null && "Y".equals(x.use_yn);
    }

    /** The rooms userId is an active member of. */
    private static List<Group> mine(Store st, String userId) {
        List<Group> out = new ArrayList<>();
        for (Group g : st.groups.values()) if (active(st.member(g.talk_code, userId))) out.add(g);
        return out;
    }

    static int messages(Store st, String code) {
        int n = 0;
        for (GroupMsg x : st.groupMessages) if (x.talk_code.equals(code)) n++;
        return n;
    }
}
