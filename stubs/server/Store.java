// Stand-in for the app's backend: the in-memory data of the
// server, the operator content loaded from seed.json, and the stored upload files with their
// thum_/crop_ variants. Tests may add fixture rows through the public members.
package com.weldeno.talk.server;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public final class Store {

    public static final class User {
        public String user_id, user_name = "", user_sex = "", user_age = "", user_phone = "", locale = "", locale_name = "";
        public String noti_yn = "A", recommend = "Y", use_yn = "Y", user_img = "", memo = "", sms_auth = "N", connect_push = "N";
        public String block_memo = "", block_end = "";
        public int user_point, user_bbs_point, user_r, good_cnt, inapp_cnt;
        public double lat = 100.0, lng = 100.0;
        public LocalDateTime reg_date = now(), last_login = now(), out_date;
        public LocalDate point_day;
    }

    /** A 1:1 room between from_id (who wrote first) and to_id. */
    public static final class Room {
        public int seq;
        public String from_id, to_id, point_user_id, memo = "";
        public LocalDateTime last = now();
        public boolean deleted;
    }

    public static final class Msg {
        public int seq, room;
        public String from_id, to_id, memo, file_name;
        public LocalDateTime reg_date = now();
        public boolean read;
    }

    public static final class Photo {
        public int seq;
        public String user_id, file, view_yn = "Y", profile = "N";
        public LocalDateTime reg_date = now();
    }

    /** A photo-board post. */
    public static final class Post {
        public int seq;
        public String user_id, file, contents = "";
        public LocalDateTime reg_date = now();
    }

    public static final class Group {
        public String talk_code, user_id, title = "", contents = "", talk_user_cnt = "", talk_user_gender = "", talk_pass = "", img = "";
        public LocalDateTime reg_date = now();
    }

    /** use_yn "N" = kicked from the room. */
    public static final class Member {
        public int seq;
        public String talk_code, user_id, talk_type = "user", use_yn = "Y", memo = "";
        public LocalDateTime reg_date = now();
    }

    public static final class GroupMsg {
        public int seq;
        public String talk_code, user_id, memo, file_name;
        public LocalDateTime reg_date = now();
    }

    /** A friend (a = my_id, b = to_user_id), block (a = user_id, b = black_user_id) or like (a = my_user_id, b = user_id). */
    public static final class Pair {
        public int seq;
        public String a, b;
        public LocalDateTime reg_date = now();
    }

    public static final class Notice {
        public int seq, view_cnt;
        public String title, memo;
        public LocalDateTime reg_date = now();
    }

    public static final class Popup {
        public int seq;
        public String popup_file, pop_size, app_type, gender;
    }

    public static final class Qna {
        public int seq;
        public String user_id, question, answer = "", read_yn = "N", question_date = fmt(now()), answer_date = "";
    }

    /** A cash-out request; stat "Y" = paid by the operator. */
    public static final class Bank {
        public int seq, out_point;
        public String user_id, bank, bank_num, bank_name, jumin1, jumin2, user_addr, stat = "N", end_date = "";
        public LocalDateTime reg_date = now();
    }

    public static final class Report {
        public int seq;
        public String user_id, to_user_id, to_user_name, memo, memo_type;
        public LocalDateTime reg_date = now();
    }

    public final Map<String, User> users = new LinkedHashMap<>();
    public final List<Room> rooms = new ArrayList<>();
    public final List<Msg> messages = new ArrayList<>();
    public final List<Photo> photos = new ArrayList<>();
    public final List<Post> posts = new ArrayList<>();
    public final Map<String, Group> groups = new LinkedHashMap<>();
    public final List<Member> members = new ArrayList<>();
    public final List<GroupMsg> groupMessages = new ArrayList<>();
    public final List<Pair> friends = new ArrayList<>(), blacks = new ArrayList<>(), likes = new ArrayList<>();
    public final List<Notice> notices = new ArrayList<>();
    public final List<Popup> popups = new ArrayList<>();
    public final List<Qna> qnas = new ArrayList<>();
    public final List<Bank> banks = new ArrayList<>();
    public final List<Report> reports = new ArrayList<>();
    /** Price settings, the banned-word list (filter_str) and the like, from the seed. */
    public final Map<String, String> settings = new HashMap<>();
    /** Terms texts by mode (yk1 ...). */
    public final Map<String, String> terms = new HashMap<>();
    /** App version rows, keyed "market_type/app_type". */
    public final Map<String, JSONObject> versions = new HashMap<>();
    /** user_id of each connection notice sent (sendPush.json), oldest first. */
    public final List<String> connectPushes = new ArrayList<>();
    /** FCM token by user_id (may come before the account). */
    public final Map<String, String> tokens = new HashMap<>();
    /** Stored files by path, e.g. "upload/talk/<user_id>/thum/thum_<file>". */
    public final Map<String, byte[]> files = new HashMap<>();
    private final Path seed;
    private int seq;

    Store(Path seed) {
        this.seed = seed;
        reset();
    }

    /** Drops everything and loads the seed again. */
    public synchronized void reset() {
        users.clear(); rooms.clear(); messages.clear(); photos.clear(); posts.clear(); groups.clear();
        members.clear(); groupMessages.clear(); friends.clear(); blacks.clear(); likes.clear(); notices.clear();
        popups.clear(); qnas.clear(); banks.clear(); reports.clear(); settings.clear(); terms.clear();
        versions.clear(); tokens.clear(); files.clear(); connectPushes.clear();
        seq = 0;
        try {
            load((JSONObject) JSONValue.parse(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new IllegalStateException("seed " + seed + ": " + e);
        }
    }

    public synchronized int next() {
        return ++seq;
    }

    // ---- seed ----

    private static String str(JSONObject o, String k, String def) {
        Object v = o.get(k);
        return v == null ? def : v.toString();
    }

    private static List<JSONObject> rows(JSONObject seed, String k) {
        List<JSONObject> out = new ArrayList<>();
        Object a = seed.get(k);
        if (a instanceof JSONArray) for (Object o : (JSONArray) a) out.add((JSONObject) o);
        return out;
    }

    private void load(JSONObject s) {
        for (Map.Entry<?, ?> e : ((Map<?, ?>) s.get("settings")).entrySet()) settings.put(e.getKey().toString(), e.getValue().toString());
        for (Map.Entry<?, ?> e : ((Map<?, ?>) s.get("terms")).entrySet()) terms.put(e.getKey().toString(), e.getValue().toString());
        for (JSONObject v : rows(s, "versions")) versions.put(str(v, "market_type", "") + "/" + str(v, "app_type", ""), v);
        for (JSONObject o : rows(s, "users")) {
            User u = addUser(str(o, "user_id", ""), str(o, "user_name", ""), str(o, "user_sex", ""), str(o, "user_age", ""));
            u.memo = str(o, "memo", "");
            u.locale = str(o, "locale", "");
            u.locale_name = str(o, "locale_name", "");
            u.user_point = Integer.parseInt(str(o, "user_point", "0"));
            u.user_r = Integer.parseInt(str(o, "user_r", "0"));
            u.lat = Double.parseDouble(str(o, "lat", "100.0"));
            u.lng = Double.parseDouble(str(o, "lng", "100.0"));
            Object ph = o.get("photos");
            if (ph instanceof JSONArray) {
                for (Object f : (JSONArray) ph) addPhoto(u.user_id, f.toString(), placeholder(f.toString(), u.user_id.hashCode() ^ f.hashCode()));
            }
            if (!str(o, "profile", "").isEmpty()) setProfile(u, str(o, "profile", ""));
            Object po = o.get("posts");
            if (po instanceof JSONArray) for (Object f : (JSONArray) po) addPost(u.user_id, f.toString());
        }
        for (JSONObject o : rows(s, "group_rooms")) {
            Group g = new Group();
            g.talk_code = str(o, "talk_code", "");
            g.user_id = str(o, "user_id", "");
            g.title = str(o, "title", "");
            g.contents = str(o, "contents", "");
            g.talk_user_cnt = str(o, "talk_user_cnt", "50");
            g.talk_user_gender = str(o, "talk_user_gender", "");
            g.talk_pass = str(o, "talk_pass", "");
            g.img = str(o, "img", "");
            if (!g.img.isEmpty()) saveRoomImage(g, g.img, placeholder(g.img, g.talk_code.hashCode()));
            groups.put(g.talk_code, g);
            join(g.talk_code, g.user_id, "admin");
        }
        for (JSONObject o : rows(s, "members")) {
            Member m = join(str(o, "talk_code", ""), str(o, "user_id", ""), str(o, "talk_type", "user"));
            m.use_yn = str(o, "use_yn", "Y");
        }
        for (JSONObject o : rows(s, "friends")) addFriend(str(o, "my_id", ""), str(o, "to_user_id", ""));
        for (JSONObject o : rows(s, "blacklist")) addBlack(str(o, "user_id", ""), str(o, "black_user_id", ""));
        for (JSONObject o : rows(s, "notices")) {
            Notice n = new Notice();
            n.seq = next();
            n.title = str(o, "title", "");
            n.memo = str(o, "memo", "");
            n.reg_date = LocalDateTime.parse(str(o, "reg_date", fmt(now())), FMT);
            notices.add(n);
        }
        for (JSONObject o : rows(s, "popups")) {
            Popup p = new Popup();
            p.seq = next();
            p.popup_file = str(o, "popup_file", "");
            p.pop_size = str(o, "pop_size", "80");
            p.app_type = str(o, "app_type", "");
            p.gender = str(o, "gender", "");
            files.put("upload/popup/" + p.popup_file, placeholder(p.popup_file, p.seq));
            popups.add(p);
        }
        for (JSONObject o : rows(s, "qna")) {
            Qna a = new Qna();
            a.seq = next();
            a.user_id = str(o, "user_id", "");
            a.question = str(o, "question", "");
            a.answer = str(o, "answer", "");
            a.question_date = str(o, "question_date", a.question_date);
            a.answer_date = str(o, "answer_date", "");
            qnas.add(a);
        }
    }

    // ---- rows tests and endpoints use ----

    public User user(String id) {
        return users.get(id);
    }

    /** An active account (use_yn Y) with the sign-up points of the seed. */
    public synchronized User addUser(String id, String name, String sex, String age) {
        User u = new User();
        u.user_id = id;
        u.user_name = name;
        u.user_sex = sex;
        u.user_age = age;
        u.user_point = setting("join_point");
        users.put(id, u);
        return u;
    }

    public int setting(String k) {
        try {
            return Integer.parseInt(settings.getOrDefault(k, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public synchronized Pair addFriend(String myId, String toUserId) {
        return pair(friends, myId, toUserId);
    }

    public synchronized Pair addBlack(String userId, String blackUserId) {
        return pair(blacks, userId, blackUserId);
    }

    Pair pair(List<Pair> list, String a, String b) {
        for (Pair p : list) if (p.a.equals(a) && p.b.equals(b)) return p;
        Pair p = new Pair();
        p.seq = next();
        p.a = a;
        p.b = b;
        list.add(p);
        return p;
    }

    static Pair find(List<Pair> list, String a, String b) {
        for (Pair p : list) if (p.a.equals(a) && p.b.equals(b)) return p;
        return null;
    }

    public Group group(String code) {
        return groups.get(code);
    }

    public Member member(String code, String userId) {
        for (Member m : members) if (m.talk_code.equals(code) && m.user_id.equals(userId)) return m;
        return null;
    }

    /** The membership of userId in room code, added (active) when missing. */
    public synchronized Member join(String code, String userId, String type) {
        Member m = member(code, userId);
        if (m != null) return m;
        m = new Member();
        m.seq = next();
        m.talk_code = code;
        m.user_id = userId;
        m.talk_type = type;
        members.add(m);
        return m;
    }

    int activeMembers(String code) {
        int n = 0;
        for (Member m : members) if (m.talk_code.equals(code) && "Y".equals(m.use_yn)) n++;
        return n;
    }

    public Room room(int seq) {
        for (Room r : rooms) if (r.seq == seq) return r;
        return null;
    }

    /** Stores the image as upload/talk/<userId>/<file> with its variants and adds a photo row. */
    public synchronized Photo addPhoto(String userId, String file, byte[] data) {
        saveImage("upload/talk/" + userId + "/", file, data);
        Photo p = new Photo();
        p.seq = next();
        p.user_id = userId;
        p.file = file;
        photos.add(p);
        return p;
    }

    /** Makes file the profile photo of u: this photo "Y", the others "N". */
    void setProfile(User u, String file) {
        u.user_img = file;
        for (Photo p : photos) if (p.user_id.equals(u.user_id)) p.profile = p.file.equals(file) ? "Y" : "N";
    }

    public synchronized Post addPost(String userId, String file) {
        Post p = new Post();
        p.seq = next();
        p.user_id = userId;
        p.file = file;
        posts.add(p);
        return p;
    }

    /** A room image: group/thum/thum_, and the owner's original, thum_ and crop_. */
    void saveRoomImage(Group g, String file, byte[] data) {
        saveImage("upload/talk/" + g.user_id + "/", file, data);
        files.put("upload/talk/group/thum/thum_" + file, files.get("upload/talk/" + g.user_id + "/thum/thum_" + file));
        g.img = file;
    }

    /** A new server-side name for an upload, keeping its image extension. */
    String newName(String clientName) {
        String ext = clientName == null ? "" : clientName.toLowerCase().replaceAll(".*\\.", "");
        if (!ext.matches("jpg|jpeg|png|gif")) ext = "jpg";
        return now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + "_" + next() + "." + ext;
    }

    void removeImage(String dir, String file) {
        files.remove(dir + file);
        files.remove(dir + "thum/thum_" + file);
        files.remove(dir + "thum/crop_" + file);
    }

    // ---- files ----

    /** The stored bytes at path; national flags are drawn on request. */
    byte[] file(String path) {
        byte[] b = files.get(path);
        if (b == null && path.matches("resources/nation_flag/[A-Za-z]{2,3}\\.gif")) {
            b = draw(16, 11, new Color(path.hashCode() | 0xFF000000), "gif");
            files.put(path, b);
        }
        return b;
    }

    /** Saves dir+file and the variants dir/thum/thum_file (200 wide) and dir/thum/crop_file (200 square). */
    void saveImage(String dir, String file, byte[] data) {
        files.put(dir + file, data);
        byte[] thum = data, crop = data;
        try {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data));
            if (src != null) {
                String fmt = file.toLowerCase().endsWith(".png") ? "png" : "jpg";
                int w = Math.min(200, src.getWidth()), h = Math.max(1, src.getHeight() * w / src.getWidth());
                thum = scale(src, 0, 0, src.getWidth(), src.getHeight(), w, h, fmt);
                int side = Math.min(src.getWidth(), src.getHeight());
                crop = scale(src, (src.getWidth() - side) / 2, (src.getHeight() - side) / 2, side, side, Math.min(200, side), Math.min(200, side), fmt);
            }
        } catch (IOException | RuntimeException | LinkageError e) {
            // not an image the JDK reads (or no imaging here): the variants keep the original bytes
        }
        files.put(dir + "thum/thum_" + file, thum);
        files.put(dir + "thum/crop_" + file, crop);
    }

    private static byte[] scale(BufferedImage src, int x, int y, int sw, int sh, int w, int h, String fmt) throws IOException {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.drawImage(src, 0, 0, w, h, x, y, x + sw, y + sh, null);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(out, fmt, b);
        return b.toByteArray();
    }

    /** A plain one-colour picture for seeded files (300 x 300). */
    static byte[] placeholder(String file, int seed) {
        return draw(300, 300, Color.getHSBColor((seed & 0xFF) / 255f, 0.5f, 0.9f), file.toLowerCase().endsWith(".png") ? "png" : "jpg");
    }

    private static byte[] draw(int w, int h, Color c, String fmt) {
        try {
            BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setColor(c);
            g.fillRect(0, 0, w, h);
            g.dispose();
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            ImageIO.write(img, fmt, b);
            return b.toByteArray();
        } catch (IOException | RuntimeException | LinkageError e) {
            return new byte[0];
        }
    }

    // ---- time and distance ----

    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    static String fmt(LocalDateTime t) {
        return t == null ? "" : t.format(FMT);
    }

    /** Whole days since t (0 when t is null). */
    static int days(LocalDateTime t) {
        return t == null ? 0 : (int) Duration.between(t, now()).toDays();
    }

    /** Puts "days" (integer) and "times" ("HH:MM:SS", the rest of the day) since t. */
    @SuppressWarnings("unchecked")
    static void ago(JSONObject o, LocalDateTime t) {
        long s = Math.max(0, Duration.between(t, now()).getSeconds());
        o.put("days", (int) (s / 86400));
        s %= 86400;
        o.put("times", String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60));
    }

    /** Distance in km from (myLat, myLon) to u as "0.0", or "" when either position is unknown (lat 100.0). */
    static String km(User u, double myLat, double myLon) {
        if (u == null || u.lat >= 100 || myLat >= 100 || Math.abs(myLat) > 90 || Math.abs(myLon) > 180) return "";
        double p1 = Math.toRadians(myLat), p2 = Math.toRadians(u.lat);
        double dp = p2 - p1, dl = Math.toRadians(u.lng - myLon);
        double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return String.format(Locale.US, "%.1f", 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
    }

    static String km(User u, Http.Req q) {
        return km(u, q.d("my_lat", 100.0), q.d("my_lon", 100.0));
    }

    static boolean male(User u) {
        return u != null && "남".equals(u.user_sex);
    }
}
