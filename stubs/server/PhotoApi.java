// Stand-in for the app's backend: a member's photos (uploads
// stored with thum_/crop_ variants), the profile photo, and photo-board posts.
package com.weldeno.talk.server;

import com.weldeno.talk.server.Store.Photo;
import com.weldeno.talk.server.Store.Post;
import com.weldeno.talk.server.Store.User;

import org.json.simple.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
final class PhotoApi {

    private PhotoApi() {
    }

    static void routes(Map<String, Http.Endpoint> m, Store st) {
        m.put("myPhotoWrite.json", q -> upload(st, q, "true".equals(q.s("image_profile_reservation"))));
        m.put("updateUserPhoto.do", q -> upload(st, q, true));
        m.put("getMyPhoto.json", q -> {
            if (st.user(q.s("user_id")) == null) return Http.result("00");
            List<JSONObject> rows = new ArrayList<>();
            for (Photo p : st.photos) {
                if (p.user_id.equals(q.s("user_id"))) {
                    rows.add(Http.obj("seq", String.valueOf(p.seq), "user_img", p.file, "view_yn", p.view_yn, "image_profile_reservation", p.profile));
                }
            }
            return Http.list("result", rows);
        });
        m.put("deleteMyPhoto.json", q -> {
            Photo p = null;
            for (Photo x : st.photos) if (x.seq == q.i("seq", -1)) p = x;
            if (p == null) return Http.fail("0001");
            Photo gone = p;
            st.photos.remove(gone);
            st.posts.removeIf(x -> x.user_id.equals(gone.user_id) && x.file.equals(gone.file));
            st.removeImage("upload/talk/" + gone.user_id + "/", gone.file);
            User u = st.user(gone.user_id);
            if (u != null && u.user_img.equals(gone.file)) u.user_img = "";
            return Http.ok();
        });
        m.put("updateImg.do", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null || photo(st, u.user_id, q.s("user_file")) == null) return Http.fail("0001");
            if (!"false".equals(q.s("image_profile_save"))) st.setProfile(u, q.s("user_file"));
            return Http.ok();
        });
        m.put("photoTalkWrite.do", q -> {
            User u = st.user(q.s("user_id"));
            String file = q.s("user_file");
            if (u == null || file.isEmpty() || !st.files.containsKey("upload/talk/" + u.user_id + "/" + file)) return Http.fail("0001");
            Post p = null;
            for (Post x : st.posts) if (x.user_id.equals(u.user_id) && x.file.equals(file)) p = x;
            if (p == null) p = st.addPost(u.user_id, file);
            p.contents = q.s("contents");
            return Http.put(Http.ok(), "seq", String.valueOf(p.seq));
        });
        m.put("getUserPhotoList.json", q -> {
            User u = st.user(q.s("user_id"));
            if (u == null) return Http.put(Http.result("00"), "dataList", new ArrayList<>());
            List<JSONObject> rows = new ArrayList<>();
            for (Post p : posts(st, u.user_id)) {
                rows.add(Http.obj("seq", String.valueOf(p.seq), "board_key", String.valueOf(p.seq), "user_id", u.user_id, "img_name", p.file,
                        "reg_date", Store.fmt(p.reg_date), "end_date", "", "user_name", u.user_name, "user_sex", u.user_sex));
            }
            return Http.list("dataList", rows);
        });
        m.put("getPhotoImg.json", q -> images(st, q));
        m.put("getUserImgTalk.json", q -> images(st, q));
    }

    /** The member's board images in display order (newest first), with the photo's view state. */
    private static JSONObject images(Store st, Http.Req q) {
        if (st.user(q.s("user_id")) == null) return Http.result("00");
        List<JSONObject> rows = new ArrayList<>();
        for (Post p : posts(st, q.s("user_id"))) {
            Photo ph = photo(st, p.user_id, p.file);
            rows.add(Http.obj("seq", String.valueOf(p.seq), "user_id", p.user_id, "img_name", p.file, "img_view", ph == null ? "Y" : ph.view_yn));
        }
        return Http.list("result", rows);
    }

    /** myPhotoWrite.json / updateUserPhoto.do: a new photo from the user_file part. */
    private static JSONObject upload(Store st, Http.Req q, boolean profile) {
        User u = st.user(q.s("user_id"));
        Http.Upload f = q.file();
        if (u == null || f == null || f.data.length == 0) return Http.fail("0001");
        Photo p = st.addPhoto(u.user_id, st.newName(f.filename), f.data);
        if (profile) st.setProfile(u, p.file);
        return Http.put(Http.ok(), "seq", String.valueOf(p.seq), "user_img", p.file);
    }

    static Photo photo(Store st, String userId, String file) {
        for (Photo p : st.photos) if (p.user_id.equals(userId) && p.file.equals(file)) return p;
        return null;
    }

    static List<Post> posts(Store st, String userId) {
        List<Post> out = new ArrayList<>();
        for (Post p : st.posts) if (p.user_id.equals(userId)) out.add(p);
        out.sort(Comparator.comparingInt((Post p) -> p.seq).reversed());
        return out;
    }
}
