/*
 * Robolectric tests that start HomeActivity with various intents and check what it does against
 * the in-process Store that replaces the backend. Covered are tab pages and titles, point
 * refreshes, FCM token storage, unread badges, location reports, daily popups, notification
 * routing and the sign-in guard. setUp boots a fresh Store per test and adds the signed-in user.
 * Tests then change Store rows or app() fields before or between triggers. Server replies arrive
 * asynchronously, so assertions on them poll with until, while purely local UI changes only need
 * the main looper drained by idle.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.preference.PowerPreference;
import com.weldeno.talk.fragment.ConfigFragment;
import com.weldeno.talk.fragment.GroupChatViewFragment;
import com.weldeno.talk.fragment.MessageFragment;
import com.weldeno.talk.fragment.NoticeFragment;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.util.Util;
import com.weldeno.talk.view.GroupChatActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.NoticePopupActivity;
import com.weldeno.talk.view.NoticePushPopupActivity;
import com.weldeno.talk.vo.ChatMsgVo;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Home (issue 3): HomeActivity as its launchers start it, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * R365 is the talk code the 원피트 tab must pass to its page, and VIP is the code a group
     * notification names; both must exist as groups in the Store for title lookups.
     */
    static final String R365 = "PEONG_20241201181253_15", VIP = "PEONG_20241201181502_7";
    /**
     * Replaced in every setUp, so rows a test adds or changes never leak into another test.
     */
    Store store;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        // Tests that need other values for this user change the same row through store.user before
        // starting Home.
        store.addUser(app().myUserId, "홈", "남", "30대");
    }

    static HomeActivity start(Intent it) {
        // setup() drives create, start, resume and makes the activity visible, so the returned
        // Home has its first page attached.
        return Robolectric.buildActivity(HomeActivity.class, it).setup().get();
    }

    static void idle() {
        // Runs every main-looper task already due, so fragment transactions and posts queued by a
        // click take effect before the next assertion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next started activity of class c (the daily popup may come first). */
    static Intent nextOf(Class<?> c) {
        Intent it;
        while (!(it = next()).getComponent().getClassName().equals(c.getName())) ;
        return it;
    }

    static String title(HomeActivity home) {
        return ((TextView) home.findViewById(R.id.app_title)).getText().toString();
    }

    static Fragment page(HomeActivity home) {
        // The fragment currently hosted in nav_host_fragment, i.e. the page the last tab selection
        // or notification chose.
        return home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** What a tab shows: its label, then its badge count when one is shown. */
    static String tab(HomeActivity home, int id) {
        // Per the assertions below, an unbadged tab reads "쪽지\n" and a badged one "쪽지\n2\n".
        return texts(home.findViewById(id));
    }

    /** J11: each of the five tabs opens its page with its own layout, and titles the bar. */
    @Test
    public void fiveTabsOpenTheirPages() {
        HomeActivity home = start(new Intent());
        assertNotNull(home.getSupportActionBar().getCustomView().findViewById(R.id.title_icon));
        // The four arrays are parallel by index; the last click is tab_365, so the page left
        // showing after the loop is the 원피트 one.
        int[] tabs = {R.id.tab_vip, R.id.tab_message, R.id.tab_notice, R.id.tab_config, R.id.tab_365};
        String[] titles = {"VIP", "쪽지", "공지", "설정", "원피트"};
        Class<?>[] pages = {GroupChatViewFragment.class, MessageFragment.class, NoticeFragment.class, ConfigFragment.class, GroupChatViewFragment.class};
        int[] views = {R.id.chat_view_title, R.id.message_rv, R.id.notice_rv, R.id.config_gps, R.id.chat_view_title};
        for (int i = 0; i < tabs.length; i++) {
            home.findViewById(tabs[i]).performClick();
            // Without draining the looper, the page swap would not have happened and page(home)
            // would still return the previous fragment.
            idle();
            assertEquals(titles[i], title(home));
            assertEquals(pages[i], page(home).getClass());
            // requireView throws if the page has no view, so this also checks the page was fully
            // created.
            assertNotNull(page(home).requireView().findViewById(views[i]));
        }
        assertEquals(R365, page(home).requireArguments().getString("arg_talk_code"));
        // The room title comes from a server call, so it is polled until the chat title view shows
        // the Store's title for R365.
        until(() -> store.group(R365).title.equals(((TextView) page(home).requireView().findViewById(R.id.chat_view_title)).getText().toString()));
    }

    /** SLIPS 6: the title icon goes back to the first tab even without location permission. */
    @Test
    public void titleIconWithoutLocationPermission() {
        HomeActivity home = start(new Intent());
        // No location permission is granted in setUp, and there is no idle between the two clicks,
        // so the title icon acts on a pending notice selection.
        home.findViewById(R.id.tab_notice).performClick();
        home.getSupportActionBar().getCustomView().findViewById(R.id.title_icon).performClick();
        idle();
        assertEquals("원피트", title(home));
        assertEquals(GroupChatViewFragment.class, page(home).getClass());
    }

    /** J12: points follow what the server stores, on start, select, reselect, resume and an activity result. */
    @Test
    public void pointsFollowTheServer() {
        Store.User me = store.user(app().myUserId);
        // Set before start, so the first fetch on create must already carry 111 and the memo.
        me.user_point = 111;
        me.memo = "메모";
        // The controller is kept so the pause/resume trigger below can drive the lifecycle.
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = c.get();
        until(() -> "111".equals(app().myUserPoint) && "111".equals(SuperApplication.MY_POINT) && "메모".equals(app().myMemo));
        assertEquals("남", app().myUserSex);
        assertEquals("남", PowerPreference.getDefaultFile().getString("myUserSex"));
        // These static values must equal the Store's settings map entries after the start-up
        // fetch.
        assertEquals(store.settings.get("talk_msg_out_point"), SuperApplication.OUT_POINT);
        assertEquals(store.settings.get("group_in"), SuperApplication.GROUP_IN);
        // The first click selects the notice tab and the second reselects the same tab, so each
        // path must refetch the points.
        Runnable[] triggers = {
                () -> home.findViewById(R.id.tab_notice).performClick(),
                () -> home.findViewById(R.id.tab_notice).performClick(),
                () -> c.pause().resume(),
                () -> {
                    Intent popup = nextOf(NoticePopupActivity.class);
                    // Mimics the popup closing with RESULT_OK and echoing its seq under "result",
                    // the shape dailyPopups shows the popup itself returns.
                    shadowOf(home).receiveResult(popup, Activity.RESULT_OK, new Intent().putExtra("result", popup.getStringExtra("seq")));
                }};
        for (int i = 0; i < triggers.length; i++) {
            // Captured as a final local for the lambda; trigger i expects 200 + i, e.g. the
            // pause/resume trigger at i = 2 waits for "202".
            String point = String.valueOf(200 + i);
            me.user_point = 200 + i;
            // The stored point is changed before each trigger, so only a fresh fetch caused by
            // that trigger can make the wait pass.
            triggers[i].run();
            until(() -> point.equals(app().myUserPoint) && point.equals(SuperApplication.MY_POINT));
        }
    }

    /** J13: the device's FCM token is counted and stored against the user; what Firebase cannot do offline fails softly. */
    @Test
    public void tokenStoredAgainstUser() throws Exception {
        String token = "fcm-" + app().myUserId;
        deviceToken(token);
        start(new Intent());
        // Home reads the token from Firebase's device store and sends it, and the Store records it
        // under the user id.
        until(() -> token.equals(store.tokens.get(app().myUserId)));
    }

    /** getFcmCnt.json > 1: the app asks Firebase to renew the token (offline: fails softly) and still stores the one it holds. */
    @Test
    public void sharedTokenStillStored() throws Exception {
        String token = "fcm-shared-" + app().myUserId;
        // Two other keys already hold the same token, so the count the server reports for it is
        // above 1.
        store.tokens.put("old-a-" + app().myUserId, token);
        store.tokens.put("old-b-" + app().myUserId, token);
        deviceToken(token);
        start(new Intent());
        until(() -> token.equals(store.tokens.get(app().myUserId)));
    }

    /** The token an earlier online session left in Firebase's own store on the device (read afresh: clearStoreForTest). */
    static void deviceToken(String token) throws Exception {
        // The private static method is reached by reflection so that Firebase rereads the
        // preferences written below instead of any cached state.
        java.lang.reflect.Method clear = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clear.setAccessible(true);
        clear.invoke(null);
        Context fc = FirebaseApp.getInstance().getApplicationContext();
        // Creates the empty marker file in the no-backup directory beside the preferences Firebase
        // reads.
        new java.io.File(fc.getNoBackupFilesDir(), "com.google.android.gms.appid-no-backup").createNewFile();
        String version = String.valueOf(fc.getPackageManager().getPackageInfo(fc.getPackageName(), 0).versionCode);
        // The entry stores the token with the app's current versionCode and the present time, as
        // JSON.
        String entry = new JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString();
        // commit writes synchronously, so the entry is on disk before the test starts Home.
        fc.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + fc.getString(R.string.gcm_defaultSenderId) + "|*", entry).commit();
    }

    /** J14: unread rows badge the message and room tabs; a count of 0 removes the badge. */
    @Test
    public void unreadBadges() {
        // Two rows share message key 1, so the message tab counts 2 unread.
        unread("seed-mina", "1");
        unread("seed-mina", "1");
        groupUnread(R365);
        for (int i = 0; i < 3; i++) groupUnread(VIP);
        // Only R365 is joined; VIP's three rows show nothing until a BADGEGROUPUPDATE broadcast
        // names it.
        store.join(R365, app().myUserId, "user");
        HomeActivity home = start(new Intent());
        until(() -> tab(home, R.id.tab_message).equals("쪽지\n2\n") && tab(home, R.id.tab_365).equals("원피트\n1\n"));
        assertEquals("VIP\n", tab(home, R.id.tab_vip));
        badge("BADGEGROUPUPDATE", VIP);
        until(() -> tab(home, R.id.tab_vip).equals("VIP\n3\n"));
        // Marks key 1's rows read, so the next BADGEUPDATE recount finds 0 and the badge
        // disappears.
        app().mDbManager.updateMsg("1");
        badge("BADGEUPDATE", null);
        until(() -> tab(home, R.id.tab_message).equals("쪽지\n"));
    }

    /**
     * Inserts one unread (read_yn N) direct message from the given sender to the signed-in user,
     * timestamped now.
     */
    static void unread(String from, String key) {
        ChatMsgVo vo = new ChatMsgVo();
        vo.setMessage_key(key);
        vo.setFrom_user_id(from);
        vo.setTo_user_id(app().myUserId);
        vo.setMemo("안녕");
        vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        vo.setRead_yn("N");
        app().mDbManager.setMessage(vo);
    }

    /**
     * Inserts one unread group message for the given talk code into the local database.
     */
    static void groupUnread(String code) {
        GroupChatMsgVo vo = new GroupChatMsgVo();
        vo.setTalk_code(code);
        vo.setUser_id("seed-mina");
        vo.setMemo("안녕");
        vo.setReg_date(Util.getCurrentDate("yyyy-MM-dd HH:mm:ss"));
        vo.setRead_yn("N");
        app().mDbManager.setGroupMessage(vo);
    }

    static void badge(String type, String code) {
        // msgText is empty; Home's receiver picks the update by msgType.
        Intent it = new Intent("com.of.talk.BADGE").putExtra("msgText", "").putExtra("msgType", type);
        // Only group updates carry msgCode, which names the room whose badge is recounted.
        if (code != null) it.putExtra("msgCode", code);
        LocalBroadcastManager.getInstance(app()).sendBroadcast(it);
    }

    /** J14: a Home destroyed without finish (a rotation) takes no more badge broadcasts. */
    @Test
    public void destroyedHomeDropsItsReceiver() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        // destroy without finish stands for a rotation; the receiver must be unregistered here.
        c.pause().stop().destroy();
        unread("seed-mina", "1");
        badge("BADGEUPDATE", null);
        // Drains the looper so a still-registered receiver would have run before the check.
        idle();
        // The new unread row would give "쪽지\n1\n" if the destroyed Home had still handled the
        // broadcast.
        assertEquals("쪽지\n", tab(c.get(), R.id.tab_message));
    }

    /** J15: with GPS off the server gets "100.000" once; with GPS on, the fix the location service reports. */
    @Test
    public void reportsLocation() throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Store.User me = store.user(app().myUserId);
        // A value other than 100.0, so reaching 100.0 below proves the GPS-off report was sent.
        me.lat = 37.5;
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        start(new Intent());
        // With GPS off both coordinates are sent as 100.0, stored in preferences as "100.000".
        until(() -> me.lat == 100.0 && me.lng == 100.0);
        assertEquals("N", app().myGpsYn);
        assertEquals("100.000", PowerPreference.getDefaultFile().getString("myLat"));

        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // A second Home is started after enabling GPS, so it reads the provider as on at creation.
        HomeActivity home = start(new Intent());
        assertEquals("Y", app().myGpsYn);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(35.1);
        fix.setLongitude(129.0);
        // the fused location service (Play services, absent here) reports a fix to Home's own callback
        java.lang.reflect.Field f = HomeActivity.class.getDeclaredField("locationCallback");
        f.setAccessible(true);
        ((LocationCallback) f.get(home)).onLocationResult(LocationResult.create(Collections.singletonList(fix)));
        until(() -> me.lat == 35.1 && me.lng == 129.0);
        assertEquals("35.1", app().myLat);
        assertEquals("129.0", PowerPreference.getDefaultFile().getString("myLng"));
    }

    /** J16: two daily popups; "not today" is remembered and the second follows the first's result. */
    @Test
    public void dailyPopups() {
        // Clears any popups the Store already holds, so exactly the two below are served, in
        // insertion order.
        store.popups.clear();
        Store.Popup a = popup(80), b = popup(50);
        // With a 1000x2000 device and pop_size 80, the box is 1000*80/100 = 800 wide and
        // 2000*80/100 = 1600 high, minus 250.
        app().deviceWidth = 1000;
        app().deviceHeight = 2000;
        HomeActivity home = start(new Intent());
        Intent first = next();
        assertEquals(NoticePopupActivity.class.getName(), first.getComponent().getClassName());
        assertEquals(String.valueOf(a.seq), first.getStringExtra("seq"));
        // pop_num numbers the popup within the day's sequence and also suffixes the preference key
        // checked below.
        assertEquals("1", first.getStringExtra("pop_num"));
        Activity pop = open(first);
        View box = pop.findViewById(R.id.popup_notice_view);
        until(() -> box.getLayoutParams().width == 800 && box.getLayoutParams().height == 1600 - 250);
        pop.findViewById(R.id.popup_day_no_button).performClick();
        assertTrue(pop.isFinishing());
        // "Not today" stores today's date under NoticePopupEndDay plus pop_num, i.e.
        // NoticePopupEndDay1.
        assertEquals(Util.getCurrentDate("yyyy-MM-dd"), PowerPreference.getDefaultFile().getString("NoticePopupEndDay1"));
        ShadowActivity sp = shadowOf(pop);
        assertEquals(Activity.RESULT_OK, sp.getResultCode());
        assertEquals(String.valueOf(a.seq), sp.getResultIntent().getStringExtra("result"));
        // Only after Home receives the first popup's result is the second popup, with pop_num 2,
        // started.
        shadowOf(home).receiveResult(first, sp.getResultCode(), sp.getResultIntent());
        Intent second = next();
        assertEquals(String.valueOf(b.seq), second.getStringExtra("seq"));
        assertEquals("2", second.getStringExtra("pop_num"));
    }

    Store.Popup popup(int size) {
        Store.Popup p = new Store.Popup();
        // store.next() gives a seq no other Store row uses; empty app_type and gender leave the
        // popup untargeted.
        p.seq = store.next();
        p.popup_file = "popup_1.png";
        p.pop_size = String.valueOf(size);
        p.app_type = "";
        p.gender = "";
        store.popups.add(p);
        return p;
    }

    /** J17: each notification mode opens its tab, or the notice page and its popup. */
    @Test
    public void notificationModesOpenTheirPages() {
        ActivityController<HomeActivity> c = Robolectric.buildActivity(HomeActivity.class, new Intent()).setup();
        HomeActivity home = c.get();
        // Each mode is delivered as a new intent to the same Home, like a notification tap.
        notify(c, new Intent().putExtra("mode", "TALK_NOTI"));
        assertEquals("쪽지", title(home));
        assertEquals(MessageFragment.class, page(home).getClass());
        notify(c, new Intent().putExtra("mode", "GROUP_TALK_NOTI").putExtra("talk_code", VIP));
        assertEquals("VIP", title(home));
        assertEquals(VIP, page(home).requireArguments().getString("arg_talk_code"));
        // MANAGER_NOTI shows the notice page without retitling the bar (still VIP) and starts the
        // push popup with the notice's title and memo.
        notify(c, new Intent().putExtra("mode", "MANAGER_NOTI").putExtra("title", "점검").putExtra("memo", "<p>내일</p>"));
        assertEquals(NoticeFragment.class, page(home).getClass());
        assertEquals("VIP", title(home));
        Intent popup = next();
        assertEquals(NoticePushPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals("점검", popup.getStringExtra("title"));
        assertEquals("<p>내일</p>", popup.getStringExtra("memo"));
        assertEquals("MANAGER_NOTI", popup.getStringExtra("mode"));
        notify(c, new Intent().putExtra("mode", "MANAGER_WRITE_NOTI").putExtra("msg", "관리자"));
        assertEquals("공지", title(home));
        // After handling, Home clears the mode extra to "", so a later resume does not route the
        // same notification again.
        assertEquals("", home.getIntent().getStringExtra("mode"));
    }

    /** A notification brings Home to the front (SINGLE_TOP): the service set isExtra, Home gets the new intent. */
    static void notify(ActivityController<HomeActivity> c, Intent it) {
        // Set as the push service would, and Home must clear it once it has handled the new
        // intent.
        app().isExtra = true;
        c.pause();
        // SINGLE_TOP with CLEAR_TOP brings the existing Home to the front, so onNewIntent runs
        // instead of a new activity.
        c.newIntent(it.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        c.resume();
        idle();
        assertFalse(app().isExtra);
    }

    /** J18: an activity result reaches the page through the event bus, and the page reloads. */
    @Test
    public void resultsReachThePage() {
        // Joining R365 makes the 원피트 page show the enter-room button rather than the join button.
        Store.Member m = store.join(R365, app().myUserId, "user");
        HomeActivity home = start(new Intent());
        idle();
        View room = page(home).requireView().findViewById(R.id.chat_room_yes_btn);
        View join = page(home).requireView().findViewById(R.id.chat_in_yes_btn);
        until(() -> room.getVisibility() == View.VISIBLE);
        room.performClick();
        Intent it = next();
        assertEquals(GroupChatActivity.class.getName(), it.getComponent().getClassName());
        // Changed before the result arrives, so only a reload triggered by the result can show the
        // join button again.
        m.use_yn = "N";   // the user left the room there
        // The "out" result must travel from Home through the event bus to the page, which then
        // reloads from the server.
        shadowOf(home).receiveResult(it, Activity.RESULT_OK, new Intent().putExtra("result", "out"));
        until(() -> join.getVisibility() == View.VISIBLE && room.getVisibility() == View.GONE);
    }

    /** J19: without a signed-in user Home hands over to MainActivity; finishing resets the search filters. */
    @Test
    public void signInGuardAndFilterReset() {
        app().searchSex = "여";
        app().searchArea = "서울";
        app().searchOrder = "near";
        app().photoSearchMode = "MY";
        // An empty user id counts as signed out, so Home hands over to MainActivity and finishes.
        app().myUserId = "";
        HomeActivity home = start(new Intent());
        // nextOf skips any popup intents started before the hand-over.
        assertEquals(MainActivity.class.getName(), nextOf(MainActivity.class).getComponent().getClassName());
        assertTrue(home.isFinishing());
        // Finishing resets every filter: sex empty, area 전체, order new, photo mode ALL and photo
        // order 인기, which was never set beforehand.
        assertEquals("", app().searchSex);
        assertEquals("전체", app().searchArea);
        assertEquals("new", app().searchOrder);
        assertEquals("ALL", app().photoSearchMode);
        assertEquals("인기", app().photoSearchOrder);
    }
}
