/*
 * Robolectric tests that drive Home, the group chat screens and the room create, edit and member
 * screens against the in-process backend store that boot returns. Each test signs a fresh account
 * in through home(), which launches MainActivity, follows its next started intent into Home and
 * waits for the room card. The tests then seed rooms, members or local rows directly in the store
 * or the local database. They act through views and started-for-result intents and poll with until
 * and waitToast for the asynchronous replies. Results are handed back to Home with receiveResult,
 * so the order build, finish, receiveResult matters.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.readystatesoftware.viewbadger.BadgeView;
import com.weldeno.talk.adapter.TalkMemberListAdapter;
import com.weldeno.talk.fragment.MyGroupTalkFragment;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.GroupChatActivity;
import com.weldeno.talk.view.GroupTalkEditActivity;
import com.weldeno.talk.view.GroupTalkWriteActivity;
import com.weldeno.talk.view.GroupWriteActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.TalkMemberListActivity;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Group rooms (J33–J42): the two tab cards, joining, chatting, my rooms, and room create/edit/delete/members. */
@RunWith(RobolectricTestRunner.class)
public class GroupTalkTest {
    /**
     * Talk codes of the two built-in tab rooms: roomCards shows the first on Home's first tab and
     * the second after tab_vip is pressed.
     */
    static final String R365 = "PEONG_20241201181253_15", VIP = "PEONG_20241201181502_7";
    Store store;
    String me;
    /**
     * Kept so tests can pause, stop, restart or destroy Home after the chat screen it opened.
     */
    ActivityController<HomeActivity> homeCtl;

    @Before
    public void setUp() {
        // boot grants the listed permissions and returns the shared store; it must run before
        // app() is read below.
        store = boot(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        me = app().myUserId;
    }

    /** Signs this device in (a new account) and opens Home on the first tab, its room card loaded. */
    private HomeActivity home(String sex) {
        // The display name takes the first four characters of the device id, so the id must be at
        // least four characters long.
        store.addUser(me, "그룹" + me.substring(0, 4), sex, "30대");
        // MainActivity must start first: the intent it launches is what next() hands to Home's
        // controller.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        homeCtl = Robolectric.buildActivity(HomeActivity.class, next()).setup();
        HomeActivity home = homeCtl.get();
        // An empty title means the card's server reply has not arrived yet.
        until(() -> text(home, R.id.chat_view_title).length() > 0);
        return home;
    }

    /** Home's own (otherwise never shown) my-rooms page, put in its page area. */
    private MyGroupTalkFragment myRooms(HomeActivity home) throws Exception {
        // Reads Home's private page by name through reflection; renaming that field breaks this
        // helper with NoSuchFieldException.
        java.lang.reflect.Field f = HomeActivity.class.getDeclaredField("myGroupTalkFragment");
        f.setAccessible(true);
        MyGroupTalkFragment page = (MyGroupTalkFragment) f.get(home);
        // commitNow attaches the page synchronously, so its view exists when the caller reads
        // getView().
        home.getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, page).commitNow();
        return page;
    }

    /** A room owned by owner, stored on the server as its own rows. */
    private String room(String owner, String cnt) {
        Store.Group g = new Store.Group();
        // The code is made unique with nanoTime; a repeated code would overwrite the earlier room
        // in the map.
        g.talk_code = "TALK_T" + System.nanoTime();
        g.user_id = owner;
        // The title skips the six-character prefix and the first six digits: for a code
        // TALK_T123456789012345 the title is 방789012345.
        g.title = "방" + g.talk_code.substring(12);
        g.contents = "내용";
        g.talk_user_cnt = cnt;
        g.talk_user_gender = "전체";
        store.groups.put(g.talk_code, g);
        return g.talk_code;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits until the request spinner (a Nao* progress dialog) is gone. */
    private static void settled() {
        // Only meaningful after a request dialog has been shown; it polls until the latest one is
        // dismissed.
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
    }

    /** The texts of a list's rows, laid out as on a phone screen. */
    private static String rows(View list) {
        // Measuring and laying out at phone size makes the list create its row views; without it
        // there are no children and texts returns nothing.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return texts(list);
    }

    private static BadgeView badge(View v) {
        // Depth-first search that returns the first BadgeView found under v, or null when there is
        // none.
        if (v instanceof BadgeView) return (BadgeView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            BadgeView b = badge(((ViewGroup) v).getChildAt(i));
            if (b != null) return b;
        }
        return null;
    }

    private static ArrayList<GroupChatMsgVo> history(String code) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("talk_code", code);
        // Reads the rows this device stored locally for the room, not the server's copy.
        return app().mDbManager.getGroupMessageList(hm);
    }

    private static boolean anyBadge(RecyclerView rv) {
        // Lays the list out first so the visible rows exist; every row must hold a BadgeView, or
        // badge returns null and this throws.
        rows(rv);
        for (int i = 0; i < rv.getChildCount(); i++) if (badge(rv.getChildAt(i)).getVisibility() == View.VISIBLE) return true;
        return false;
    }

    /**
     * Builds an unread row with a fixed timestamp; type stays 0, so the row counts as another
     * member's.
     */
    private static GroupChatMsgVo msg(String code, String user, String memo) {
        GroupChatMsgVo vo = new GroupChatMsgVo();
        vo.setTalk_code(code);
        vo.setUser_id(user);
        vo.setMemo(memo);
        vo.setReg_date("2025-01-02 10:00:00");
        vo.setRead_yn("N");
        return vo;
    }

    /** Types pass into the open join sheet and presses 참여. */
    private static void join(HomeActivity home, String pass) {
        // Running the main looper first lets a sheet just shown attach its fragment; if several
        // match, the last one wins.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Fragment sheet = null;
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (f instanceof GroupWriteActivity) sheet = f;
        ((EditText) sheet.getView().findViewById(R.id.group_pass_str)).setText(pass);
        sheet.getView().findViewById(R.id.group_yes_button).performClick();
    }

    /** Whether the server serves path as an image. */
    private static boolean served(String url) throws Exception {
        // ImageIO.read yields null for bytes it cannot decode as an image and throws when the
        // request fails.
        return ImageIO.read(new URL(url)) != null;
    }

    /** Builds the activity as started for a result by Home (so it sees a calling activity). */
    private static <T extends Activity> T forResult(Class<T> c, Intent it) {
        ActivityController<T> ctl = Robolectric.buildActivity(c, it);
        // The calling activity is set before setup so onCreate already sees it as started for a
        // result.
        shadowOf(ctl.get()).setCallingActivity(new ComponentName(app(), HomeActivity.class));
        return ctl.setup().get();
    }

    private static String result(Activity a) {
        assertTrue(a.isFinishing());
        // A screen that finishes without setting RESULT_OK fails here before its result extra is
        // read.
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        return shadowOf(a).getResultIntent().getStringExtra("result");
    }

    /** J33: tabs 0 and 1 show their room card; a member gets the enter button, others the join button. */
    @Test
    public void roomCards() {
        HomeActivity home = home("남");
        assertEquals("원피트 라운지", text(home, R.id.chat_view_title));
        assertEquals("누구나 함께하는 대화방", text(home, R.id.chat_view_contents));
        // The expected count comes from the store's active members of the room, so seeded members
        // change it without editing the test.
        assertEquals("참여인원 : " + store.members.stream().filter(m -> m.talk_code.equals(R365) && "Y".equals(m.use_yn)).count() + "인 참여중",
                text(home, R.id.chat_view_info));
        assertTrue(shown(home, R.id.chat_in_yes_btn));
        assertFalse(shown(home, R.id.chat_room_yes_btn));

        // Joining straight in the store and then switching tabs shows that the card re-reads
        // membership per tab.
        store.join(VIP, me, "user");
        home.findViewById(R.id.tab_vip).performClick();
        until(() -> "VIP 라운지".equals(text(home, R.id.chat_view_title)));
        assertTrue(shown(home, R.id.chat_room_yes_btn));
        assertFalse(shown(home, R.id.chat_in_yes_btn));
    }

    /** J34: the join sheet checks the password on the server; on success the notice is stored and the card turns to enter. */
    @Test
    public void joinWithPassword() {
        HomeActivity home = home("남");
        home.findViewById(R.id.chat_in_yes_btn).performClick();
        // The three tries run in order: an empty password, a wrong one, then the accepted one,
        // each waiting for its toast before the next.
        join(home, "");
        waitToast("비밀번호를 입력 하세요");
        join(home, "0000");
        waitToast("비밀번호를 확인하세요!!");
        join(home, "1515");
        waitToast("신청완료");
        String notice = app().myUserName + "님이 가입하였습니다";
        until(() -> store.groupMessages.stream().anyMatch(m -> m.talk_code.equals(R365) && notice.equals(m.memo)));
        until(() -> shown(home, R.id.chat_room_yes_btn));
        assertFalse(shown(home, R.id.chat_in_yes_btn));
        // The join notice is the room's first local row and is stored as already read.
        GroupChatMsgVo row = history(R365).get(0);
        assertEquals(notice, row.getMemo());
        assertEquals("Y", row.getRead_yn());
        assertEquals("Y", store.member(R365, me).use_yn);
    }

    /** insertTalkMember.do: a kicked member and a full room are refused. */
    @Test
    public void joinRefusals() {
        HomeActivity home = home("남");
        // A member row with use_yn "N" is what the join refuses as kicked; the following assertion
        // shows the refusal leaves it "N".
        store.join(R365, me, "user").use_yn = "N";
        home.findViewById(R.id.chat_in_yes_btn).performClick();
        join(home, "1515");
        waitToast("강퇴되어 참여가 불가능 합니다!!");
        assertEquals("N", store.member(R365, me).use_yn);

        // A room limited to one member that already holds one is full, so the join must leave no
        // member row for me.
        String full = room("seed-mina", "1");
        store.join(full, "seed-sora", "user");
        // The sheet is opened directly for a room that has no card on Home.
        GroupWriteActivity.newInstance(full, "").show(home.getSupportFragmentManager(), "full");
        join(home, "x");
        settled();
        assertNull(store.member(full, me));
    }

    /** J34: a sheet with no listener (as after a recreation) still joins and closes. */
    @Test
    public void joinWithoutListener() {
        HomeActivity home = home("남");
        // A limit of twenty leaves room for the join, and the sheet is built without a listener.
        String open = room("seed-mina", "20");
        GroupWriteActivity.newInstance(open, "").show(home.getSupportFragmentManager(), "open");
        join(home, "x");
        waitToast("신청완료");
        assertEquals("Y", store.member(open, me).use_yn);
    }

    /** J35: the room from the card: history with member names, read marking, sending, a live message and the result. */
    @Test
    public void chatInRoom() throws Exception {
        store.join(R365, me, "user");
        // Seeding an unread local row before Home opens makes the first tab show a badge of 1.
        app().mDbManager.setGroupMessage(msg(R365, "seed-sora", "어서 오세요"));
        HomeActivity home = home("남");
        View tab = home.findViewById(R.id.tab_365);
        until(() -> texts(tab).contains("1"));
        home.findViewById(R.id.chat_room_yes_btn).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Home starts the room for a result with this request code; the result is later fed back
        // under the same intent.
        assertEquals(90000, started.requestCode);
        // Home is stopped as it would be behind the chat screen, so restart and resume run its
        // refresh path later.
        homeCtl.pause().stop();

        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, started.intent).setup().get();
        View list = chat.findViewById(R.id.chat_list);
        until(() -> rows(list).contains("소라"));
        assertTrue(rows(list).contains("어서 오세요"));
        assertEquals("원피트 라운지", ((Toolbar) chat.findViewById(R.id.chat_toolbar)).getTitle().toString());
        // Opening the room marks its local rows read, leaving no unread count.
        assertEquals("0", app().mDbManager.geGroupMessageCnt(R365));

        ViewGroup input = chat.findViewById(R.id.msg_send_input);
        ((EditText) input.getChildAt(1)).setText("안녕하세요");
        input.getChildAt(2).performClick();
        until(() -> store.groupMessages.stream().anyMatch(m -> me.equals(m.user_id) && "안녕하세요".equals(m.memo)));
        assertTrue(rows(list).contains("안녕하세요"));
        // Two rows: the seeded welcome plus the text just sent.
        assertEquals(2, history(R365).size());

        // One push for each room; only the one whose talk_code matches the open room may be
        // appended.
        for (String code : new String[] {VIP, R365}) {
            app().sendBroadcast(new Intent("com.of.talk.GROUP_MESSAGE").setPackage(app().getPackageName())
                    .putExtra("msgUser", "seed-sora").putExtra("msgText", "방 " + code).putExtra("talk_code", code));
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(rows(list).contains("방 " + R365));
        assertFalse(rows(list).contains("방 " + VIP));

        Toolbar bar = chat.findViewById(R.id.chat_toolbar);
        // Presses every ImageButton in the toolbar, which includes its navigation button, to leave
        // the room.
        for (int i = 0; i < bar.getChildCount(); i++) if (bar.getChildAt(i) instanceof android.widget.ImageButton) bar.getChildAt(i).performClick();
        assertNotNull(result(chat));
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        // The sentinel -1 can only turn into 0 through Home's own recount on resume, so the wait
        // below proves that recount ran.
        app().iconGroupBadgeCount = -1;
        homeCtl.restart().resume();
        until(() -> app().iconGroupBadgeCount == 0);
        assertFalse(texts(tab).contains("1"));
    }

    /** Issue 16 #2: another member's file that is no picture shows as text, also in a row that showed a photo before. */
    @Test
    public void memberFileThatIsNoPicture() {
        store.join(R365, me, "user");
        home("남");
        // Rows are inserted after Home has loaded, so the room screen reads them when it opens.
        app().mDbManager.setGroupMessage(msg(R365, "seed-sora", "[FILE]https://talkserver.example/a.jpg"));
        app().mDbManager.setGroupMessage(msg(R365, "seed-sora", "[FILE]https://talkserver.example/b.pdf"));
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent(app(), GroupChatActivity.class).putExtra("talk_code", R365)).setup().get();
        android.widget.ListView list = chat.findViewById(R.id.chat_list);
        until(() -> list.getAdapter().getCount() == 2);
        // Row 0's view is passed as the recycled view for row 1, so a photo row reused for a
        // non-picture file must hide its image.
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.GONE, row.findViewById(R.id.txt_chat_img_you).getVisibility());
        assertEquals("https://talkserver.example/b.pdf\n", texts(row.findViewById(R.id.txt_chat_msg_you)));
    }

    /** GAPS 7: a picked photo is uploaded and sent as "[FILE]" + its thumbnail, which the server serves. */
    @Test
    public void chatPhoto() throws Exception {
        store.join(R365, me, "user");
        home("여");
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class,
                new Intent(app(), GroupChatActivity.class).putExtra("talk_code", R365)).setup().get();
        ((ViewGroup) chat.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        // The first child of the input bar opens the picker; pickImage answers it with a 64 by 48
        // picture.
        pickImage(64, 48);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        until(() -> history(R365).size() == 1);
        String memo = history(R365).get(0).getMemo();
        assertTrue(memo, memo.startsWith("[FILE]https://"));
        // substring(6) strips the six-character [FILE] prefix, leaving the thumbnail URL to fetch.
        assertTrue(served(memo.substring(6)));
        assertTrue(store.groupMessages.stream().anyMatch(m -> me.equals(m.user_id) && m.memo.startsWith("[FILE]")));
    }

    /** J36 + J37: my rooms with unread badges; a row opens the room, which clears its badge; leaving drops the room. */
    @Test
    public void myRoomsAndLeave() throws Exception {
        HomeActivity home = home("남");
        MyGroupTalkFragment page = myRooms(home);
        // With no rooms joined, the page reports it by toast.
        waitToast("이용중인 채팅이 없습니다!!");

        store.join(R365, me, "user");
        store.join(VIP, me, "user");
        app().mDbManager.setGroupMessage(msg(R365, "seed-sora", "하나"));
        app().mDbManager.setGroupMessage(msg(R365, "seed-sora", "둘"));
        // The store joins and local rows above only show after an explicit reload.
        page.dataRefresh();
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        until(() -> rows(rv).contains("VIP 라운지") && rows(rv).contains("원피트 라운지"));
        View row365 = null;
        for (int i = 0; i < rv.getChildCount(); i++) if (texts(rv.getChildAt(i)).contains("원피트 라운지")) row365 = rv.getChildAt(i);
        assertTrue(texts(row365).contains("방장 :미나"));
        // The two unread rows seeded for this room give a badge of 2.
        assertEquals("2", badge(row365).getText().toString());
        assertEquals(View.VISIBLE, badge(row365).getVisibility());

        row365.findViewById(R.id.in_my_talk_msg_ll).performClick();
        IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(R365, started.intent.getStringExtra("talk_code"));
        GroupChatActivity chat = Robolectric.buildActivity(GroupChatActivity.class, started.intent).setup().get();
        chat.finish();
        shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(chat).getResultIntent());
        // Finishing the room and passing its result to Home refreshes the page, and no row keeps a
        // visible badge.
        until(() -> rows(rv).contains("원피트 라운지") && !anyBadge(rv));

        page.outRoom(VIP);
        // The length check keeps a list emptied mid-reload from passing as the room being gone.
        until(() -> store.member(VIP, me) == null && !rows(rv).contains("VIP 라운지") && rows(rv).length() > 0);
        assertTrue(rows(rv).contains("원피트 라운지"));
    }

    /** Issue 16 #33: scrolling my rooms while their reload is on its way binds no row the emptied list lacks. */
    @Test
    public void scrollMyRoomsDuringReload() throws Exception {
        HomeActivity home = home("남");
        // Forty rooms give a list longer than the laid-out screen, so scrolling has rows to bind.
        for (int i = 0; i < 40; i++) store.join(room("seed-sora", "20"), me, "user");
        MyGroupTalkFragment page = myRooms(home);
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        until(() -> rv.getAdapter().getItemCount() == 40);
        // Lays out the full list before the reload so rows are attached when its data is cleared.
        rows(rv);
        page.dataRefresh();
        rv.scrollBy(0, 3000);
        // Right after the reload starts, a scroll must leave no bound child rather than bind
        // positions the emptied list no longer has.
        assertEquals(0, rv.getChildCount());
        until(() -> rv.getAdapter().getItemCount() == 40);
    }

    /** Issue 16 #23: the room card's reply that comes after Home is gone loads nothing into the dead screen. */
    @Test
    public void roomCardReplyAfterLeaving() {
        // Giving the room an image makes the card's reply load a picture into the screen when it
        // arrives.
        store.groups.get(R365).img = "room.jpg";
        home("남");
        // A one-element array so the lambda below can set the flag.
        boolean[] answered = {false};
        synchronized (store) { // the backend answers once Home is gone
            ((com.weldeno.talk.fragment.GroupChatViewFragment) com.weldeno.talk.fragment.GroupChatViewFragment.mFragment).getData(R365);
            ShadowDialog.getLatestDialog().cancel(); // Back closes the spinner, and Back again leaves Home
            homeCtl.pause().stop().destroy();
            // Queued on the serial executor while the store is still locked, so it runs only after
            // tasks queued before it; the flag then shows the card request has been handled.
            android.os.AsyncTask.SERIAL_EXECUTOR.execute(() -> answered[0] = true);
        }
        until(() -> answered[0]);
        // Runs any posted reply work against the destroyed Home; the test passes when nothing
        // throws.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** J38: a room is created, without and then with a photo; it shows in my rooms, and its image is served. */
    @Test
    public void createRoom() throws Exception {
        HomeActivity home = home("남");
        // Points before the two rooms are created, for the charge checked at the end.
        int points = store.user(me).user_point;
        MyGroupTalkFragment page = myRooms(home);
        RecyclerView rv = page.getView().findViewById(R.id.rv);
        // Holds the yyyyMMddHHmmss value of the previous submit, shared with the lambda below.
        String[] second = {""};
        for (boolean photo : new boolean[] {false, true}) {
            home.startActivityForResult(new Intent(home, GroupTalkWriteActivity.class), 30000);
            IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
            GroupTalkWriteActivity w = forResult(GroupTalkWriteActivity.class, started.intent);
            assertEquals("*소모임 개설 20인은 " + store.setting("group_20") + "Point 입니다", text(w, R.id.group_point_notice));
            ((EditText) w.findViewById(R.id.talk_title_str)).setText(photo ? "사진 모임" : "글 모임");
            ((EditText) w.findViewById(R.id.talk_contents_str)).setText("함께 해요");
            pick(w.findViewById(R.id.talk_user_gender), "전체");
            w.findViewById(R.id.talk_yes_button).performClick();
            // Submitting before a member count is picked is refused by toast, and the screen stays
            // open.
            waitToast("참여인원을 선택 하세요");
            pick(w.findViewById(R.id.talk_user_cnt), "20");
            if (photo) {
                // Waits for the clock's second to change, so the photo submit never shares the
                // first submit's yyyyMMddHHmmss value.
                until(() -> !second[0].equals(Util.getCurrentDate("yyyyMMddHHmmss")));
                w.findViewById(R.id.talk_photo_button).performClick();
                pickImage(64, 48);
        shadowOf(android.os.Looper.getMainLooper()).idle();
                assertTrue(shown(w, R.id.talk_photo_area));
            }
            second[0] = Util.getCurrentDate("yyyyMMddHHmmss");
            w.findViewById(R.id.talk_yes_button).performClick();
            waitToast("등록완료");
            // A created room ends the screen with write_ok; passing it to Home reloads the
            // my-rooms page.
            assertEquals("write_ok", result(w));
            shadowOf(home).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(w).getResultIntent());
            until(() -> rows(rv).contains(photo ? "사진 모임" : "글 모임"));
        }
        Store.Group g = store.groups.values().stream().filter(x -> "사진 모임".equals(x.title) && me.equals(x.user_id)).findFirst().get();
        assertEquals("20", g.talk_user_cnt);
        assertEquals("admin", store.member(g.talk_code, me).talk_type);
        // The room photo is served both as a crop under the owner's folder and as a thumbnail
        // under the group folder.
        assertTrue(served("https://talk-server.example/upload/talk/" + me + "/thum/crop_" + g.img));
        assertTrue(served("https://talkserver.example//upload/talk/group/thum/thum_" + g.img));
        // Each room costs the group_20 setting; for a setting of 100, points fall by 200 over the
        // two rooms.
        assertEquals(points - 2 * store.setting("group_20"), store.user(me).user_point);
    }

    /** Picks item in a Bootstrap dropdown as a user does: open it, tap the entry. */
    private GroupTalkEditActivity edit(String code) {
        // Opens the editor as Home would for a result and waits until its loading dialog closes.
        GroupTalkEditActivity e = forResult(GroupTalkEditActivity.class,
                new Intent(app(), GroupTalkEditActivity.class).putExtra("talk_code", code));
        settled();
        return e;
    }

    /** J39: the owner edits the room, text only and then with a new photo. */
    @Test
    public void editRoom() throws Exception {
        home("여");
        String code = room(me, "20");
        GroupTalkEditActivity e = edit(code);
        // The title field is filled from the store's room record.
        assertEquals(store.group(code).title, text(e, R.id.talk_edit_title_str));
        ((EditText) e.findViewById(R.id.talk_edit_contents_str)).setText("바뀐 내용");
        e.findViewById(R.id.talk_edit_yes_button).performClick();
        waitToast("수정완료");
        assertEquals("edit_ok", result(e));
        assertEquals("바뀐 내용", store.group(code).contents);
        // Saving text only leaves the member limit as it was.
        assertEquals("20", store.group(code).talk_user_cnt);

        e = edit(code);
        e.findViewById(R.id.talk_edit_photo_button).performClick();
        pickImage(64, 48);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Clears the first edit's toast, so the wait below can only be met by this second save.
        ShadowToast.reset();
        e.findViewById(R.id.talk_edit_yes_button).performClick();
        waitToast("수정완료");
        assertEquals("edit_ok", result(e));
        assertTrue(served("https://talkapp.example/upload/talk/" + me + "/thum/thum_" + store.group(code).img));
    }

    /** J40 and owner-only rules: another member can neither edit nor delete; the owner deletes the room. */
    @Test
    public void deleteRoomOwnerOnly() {
        home("남");
        String other = room("seed-mina", "20");
        // The room belongs to another account, so both save and delete below must leave it
        // unchanged and the screen open.
        GroupTalkEditActivity e = edit(other);
        ((EditText) e.findViewById(R.id.talk_edit_contents_str)).setText("남의 내용");
        e.findViewById(R.id.talk_edit_yes_button).performClick();
        settled();
        e.findViewById(R.id.talk_delete_yes_button).performClick();
        settled();
        assertFalse(e.isFinishing());
        assertEquals("내용", store.group(other).contents);

        String mine = room(me, "20");
        e = edit(mine);
        e.findViewById(R.id.talk_delete_yes_button).performClick();
        waitToast("삭제완료");
        // Deleting ends the screen with delete_ok and removes the room from the store.
        assertEquals("delete_ok", result(e));
        assertNull(store.group(mine));
    }

    /** J41 + J42: a room's members; changing a member's type saves it and reloads the list; an empty room says so. */
    @Test
    public void membersAndType() {
        home("여");
        String code = room("seed-mina", "20");
        // This member joins as sub_admin and is then marked with use_yn "N" before the list loads.
        store.join(code, "seed-joon", "sub_admin").use_yn = "N";
        TalkMemberListActivity a = forResult(TalkMemberListActivity.class,
                new Intent(app(), TalkMemberListActivity.class).putExtra("talk_code", code));
        RecyclerView rv = a.findViewById(R.id.talk_member_list_rv);
        until(() -> rows(rv).contains("준호"));
        assertTrue(rows(rv).contains("남,30대"));

        store.join(code, "seed-sora", "user");
        ((TalkMemberListAdapter) rv.getAdapter()).updateConfig(null, code, "seed-joon");
        until(() -> rows(rv).contains("소라"));
        assertEquals("Y", store.member(code, "seed-joon").use_yn);
        assertEquals("user", store.member(code, "seed-joon").talk_type);
        a.finish();
        // Finishing the member list returns save_out to the caller.
        assertEquals("save_out", result(a));

        // A fresh room of mine has no members, which the list reports by toast.
        forResult(TalkMemberListActivity.class, new Intent(app(), TalkMemberListActivity.class).putExtra("talk_code", room(me, "20")));
        waitToast("가입한 유저가 없습니다!!");
    }

    /** J41: a reload while a long member list is shown: the list may scroll before the reply comes. */
    @Test
    public void membersReloadWhileScrolling() {
        String code = room("seed-mina", "40");
        // Thirty members, each with an id built from the index and the device id, make the list
        // longer than the screen.
        for (int i = 0; i < 30; i++) store.join(code, store.addUser("m" + i + me, "회원" + i, "남", "30대").user_id, "user");
        TalkMemberListActivity a = forResult(TalkMemberListActivity.class, new Intent(app(), TalkMemberListActivity.class).putExtra("talk_code", code));
        RecyclerView rv = a.findViewById(R.id.talk_member_list_rv);
        until(() -> rv.getAdapter().getItemCount() == 30);
        rows(rv);
        // The reload is started and the list scrolled at once, before the reply arrives.
        a.reload();
        rv.scrollBy(0, 3000);
        // The list must come back to all thirty members after that scroll.
        until(() -> rv.getAdapter().getItemCount() == 30);
    }
}
