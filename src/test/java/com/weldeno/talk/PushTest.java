/*
 * Drives the app's Firebase messaging service under Robolectric with hand-built data messages and
 * checks what each command leaves behind: database rows, posted notifications and the intents they
 * open, Home tab badges, and broadcasts. Each test boots the backend replacement through
 * TestApp.boot, which resets the store to its seed data, and then adds the signed-in user. The
 * push helper packs key/value pairs into one JSON string under the data key "message", and chat
 * and group wrap it for the two chat commands. Which screen is on top is set through the activity
 * manager shadow, because the expected outcome of a chat push differs when a chat screen is in
 * front.
 */
package com.weldeno.talk;

import static com.weldeno.talk.HomeTest.idle;
import static com.weldeno.talk.HomeTest.tab;
import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.messaging.RemoteMessage;
import com.preference.PowerPreference;
import com.weldeno.talk.db.DBManager;
import com.weldeno.talk.fcm.MyFirebaseMessagingService;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ChatActivity;
import com.weldeno.talk.view.GroupChatActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.vo.ChatMsgVo;
import com.weldeno.talk.vo.GroupChatMsgVo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Push handling (fcm/MyFirebaseMessagingService) with the data payloads of SERVER.md section 7. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Room codes shared with HomeTest; they are pushed as talk_code values, and their badges land
     * on different tabs (tab_vip, tab_365).
     */
    static final String R365 = HomeTest.R365, VIP = HomeTest.VIP;
    Store store;
    String me;

    @Before
    public void setUp() {
        // Granting POST_NOTIFICATIONS lets the service post notifications. Because boot also
        // resets the store, no data carries over from an earlier test.
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        me = app().myUserId;
        // The signed-in id is added after the reset, so the store holds this user for server calls
        // made on its behalf, such as the token upload checked in newTokenStored.
        store.addUser(me, "푸시", "남", "30대");
    }

    static MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    /** Firebase hands a data message to the service. */
    static void push(String... keyValues) throws Exception {
        JSONObject m = new JSONObject();
        // Arguments are read as key, value pairs. For example, push("msg_cmd", "CHAT", "memo",
        // "x") gives an object with msg_cmd=CHAT and memo=x. An odd count fails with
        // ArrayIndexOutOfBoundsException on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) m.put(keyValues[i], keyValues[i + 1]);
        // The whole payload travels as one JSON string under "message". The "x" destination and
        // sender are not checked by any test.
        service().onMessageReceived(new RemoteMessage.Builder("x").addData("message", m.toString()).addData("sender", "x").build());
    }

    static void chat(String key, String from, String memo) throws Exception {
        push("msg_cmd", "CHAT", "message_key", key, "from_user_id", from, "memo", memo);
    }

    static void group(String code, String seq, String user, String memo) throws Exception {
        push("msg_cmd", "GROUP_CHAT", "talk_code", code, "talk_seq", seq, "user_id", user, "memo", memo);
    }

    /**
     * Returns null when nothing is posted under that id. The ids used here are 0x1001 for 1:1 and
     * admin messages, 0x1002 for notices and recommendations, and the talk_seq for room messages.
     */
    static Notification posted(int id) {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** The intent the notification opens. */
    static Intent opens(Notification n) {
        // Every notification is expected to open HomeActivity, so this assertion runs for each
        // notification a test inspects.
        Intent it = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        return it;
    }

    static String text(Notification n, String key) {
        // String.valueOf turns a missing extra into "null" instead of throwing, so a wrong key
        // fails as a plain mismatch.
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * Tests read get(0) as the first message pushed for a key and get(1) as the second, so they
     * depend on the list coming back in insert order.
     */
    static List<ChatMsgVo> rows(String key) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("message_key", key);
        return app().mDbManager.getMessageList(hm);
    }

    static List<GroupChatMsgVo> groupRows(String code) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("talk_code", code);
        return app().mDbManager.getGroupMessageList(hm);
    }

    /** The app's screen on top, as the activity manager reports it. */
    static void top(Class<?> cls) {
        // Replaces the task list with a single task whose top activity is cls.
        ActivityManager.RunningTaskInfo t = new ActivityManager.RunningTaskInfo();
        t.topActivity = new ComponentName(app(), cls);
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(t));
    }

    /** J68: a refreshed token is stored on the server against the signed-in user. */
    @Test
    public void newTokenStored() {
        // The token is built from the user id, so it cannot match one already in the seed data.
        service().onNewToken("new-" + me);
        assertEquals("new-" + me, store.tokens.get(me));
    }

    /** J69: a 1:1 message is stored unread, notified and badged; in its open ChatActivity it shows at once, read. */
    @Test
    public void chatPush() throws Exception {
        // Home is started before the push so its tab badge can reflect the new message.
        HomeActivity home = HomeTest.start(new Intent());
        chat("9001", "seed-mina", "안녕");
        assertEquals("N", rows("9001").get(0).getRead_yn());
        assertEquals("안녕", rows("9001").get(0).getMemo());
        Notification n = posted(0x1001);
        assertEquals("신규 메세지가 있습니다", text(n, Notification.EXTRA_TITLE));
        assertEquals("OF", n.getChannelId());
        assertEquals("TALK_NOTI", opens(n).getStringExtra("mode"));
        assertTrue(app().isExtra);
        // The tab is read after idle() so that work the push queued on the main thread has run.
        idle();
        // Tab text is the label and the unread count, one per line, as texts() collects them.
        assertEquals("쪽지\n1\n", tab(home, R.id.tab_message));

        Intent it = new Intent(app(), ChatActivity.class).putExtra("seq", "9001").putExtra("to_user_id", "seed-mina")
                .putExtra("to_user_name", "미나").putExtra("to_user_sex", "여").putExtra("to_user_age", "20대")
                .putExtra("fileName", "").putExtra("point_user_id", "seed-mina");
        ChatActivity room = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        // Set after setup, so the service finds ChatActivity in front when the second message
        // arrives.
        top(ChatActivity.class);
        ((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        chat("9001", "seed-mina", "지금 봐요");
        ListView list = room.findViewById(R.id.chat_list);
        // The list refreshes asynchronously, so the test waits (up to 20 s) until the last row
        // carries the new memo.
        until(() -> list.getCount() > 0 && "지금 봐요".equals(((ChatMsgVo) list.getItemAtPosition(list.getCount() - 1)).getMemo()));
        // Row 1 is the second message for key 9001; it is stored already read because the room was
        // open.
        assertEquals("Y", rows("9001").get(1).getRead_yn());
        assertNull(posted(0x1001));
    }

    /** J70: a room message is stored unread, notified under its talk_seq and badges its tab; my own is ignored; in GroupChatActivity it is read and broadcast. */
    @Test
    public void groupChatPush() throws Exception {
        HomeActivity home = HomeTest.start(new Intent());
        // The memo has a [FILE] prefix; the title is checked for the file wording while the stored
        // memo stays verbatim.
        group(VIP, "41", "seed-mina", "[FILE]https://talk.example/upload/a.jpg");
        // The notification id is the talk_seq as a number, so "41" is posted as 41.
        Notification n = posted(41);
        assertEquals("파일전송", text(n, Notification.EXTRA_TITLE));
        assertEquals("GROUP_TALK_NOTI", opens(n).getStringExtra("mode"));
        assertEquals(VIP, opens(n).getStringExtra("talk_code"));
        assertEquals("[FILE]https://talk.example/upload/a.jpg", groupRows(VIP).get(0).getMemo());
        assertEquals("N", groupRows(VIP).get(0).getRead_yn());
        idle();
        assertEquals("VIP\n1\n", tab(home, R.id.tab_vip));

        // A message from the signed-in user posts nothing and stores nothing, so the room keeps
        // one row.
        group(VIP, "42", me, "내 글");
        assertNull(posted(42));
        assertEquals(1, groupRows(VIP).size());

        // GroupChatActivity is on top while the push goes to a different room, R365. That message
        // is still stored read and broadcast.
        top(GroupChatActivity.class);
        group(R365, "43", "seed-joon", "보여요");
        assertNull(posted(43));
        assertEquals("Y", groupRows(R365).get(0).getRead_yn());
        // Takes the first broadcast with the group action; get() throws NoSuchElementException if
        // none was sent.
        Intent live = shadowOf(app()).getBroadcastIntents().stream()
                .filter(b -> "com.of.talk.GROUP_MESSAGE".equals(b.getAction())).findFirst().get();
        assertEquals("보여요", live.getStringExtra("msgText"));
        assertEquals("seed-joon", live.getStringExtra("msgUser"));
        assertEquals(R365, live.getStringExtra("talk_code"));
    }

    /** SLIPS 7: the badge counts the message it announces, even when Home runs before the row is written (FCM works on its own thread). */
    @Test
    public void badgeCountsTheNewMessage() throws Exception {
        HomeActivity home = HomeTest.start(new Intent());
        // The subclass runs the main looper before each write, so Home's refresh runs while the
        // row does not yet exist. This reproduces a database write that lands after Home has
        // already counted.
        app().mDbManager = new DBManager(app()) {
            @Override
            public void setMessage(ChatMsgVo vo) {
                idle();
                super.setMessage(vo);
            }

            @Override
            public void setGroupMessage(GroupChatMsgVo vo) {
                idle();
                super.setGroupMessage(vo);
            }
        };
        chat("9002", "seed-mina", "하나");
        // A second idle after the push lets Home recount once the row is written; the badge must
        // then show 1.
        idle();
        assertEquals("쪽지\n1\n", tab(home, R.id.tab_message));
        group(R365, "7", "seed-mina", "둘");
        idle();
        assertEquals("원피트\n1\n", tab(home, R.id.tab_365));
    }

    /** J71: NOTICE and NOTICE_SAVE notify and open the notice popup with title and memo; nothing is stored. */
    @Test
    public void noticePush() throws Exception {
        // Both commands post under the same id, 0x1002, so the second notification replaces the
        // first and each pass checks its own.
        for (String cmd : new String[]{"NOTICE", "NOTICE_SAVE"}) {
            push("msg_cmd", cmd, "title", "점검 " + cmd, "memo", "<p>내일</p>");
            Notification n = posted(0x1002);
            assertEquals("점검 " + cmd, text(n, Notification.EXTRA_TITLE));
            Intent it = opens(n);
            assertEquals("MANAGER_NOTI", it.getStringExtra("mode"));
            assertEquals("점검 " + cmd, it.getStringExtra("title"));
            assertEquals("<p>내일</p>", it.getStringExtra("memo"));
        }
        // getMessageAllCnt returns the count as a string; "0" shows neither notice left a 1:1 row.
        assertEquals("0", app().mDbManager.getMessageAllCnt());
    }

    /** J72: an admin message notifies "메세지가 있습니다." and opens the notice tab. */
    @Test
    public void managerMemoPush() throws Exception {
        push("msg_cmd", "MANAGER_MEMO", "memo", "운영자 안내");
        Notification n = posted(0x1001);
        assertEquals("메세지가 있습니다.", text(n, Notification.EXTRA_TITLE));
        assertEquals("운영자 안내", text(n, Notification.EXTRA_TEXT));
        assertEquals("MANAGER_WRITE_NOTI", opens(n).getStringExtra("mode"));
        assertEquals("운영자 안내", opens(n).getStringExtra("msg"));
    }

    /** J73: a recommendation notifies with its title and memo and opens Home. */
    @Test
    public void recommendPush() throws Exception {
        push("msg_cmd", "RECOMMEND", "title", "추천", "memo", "새 친구");
        Notification n = posted(0x1002);
        assertEquals("추천", text(n, Notification.EXTRA_TITLE));
        assertEquals("새 친구", text(n, Notification.EXTRA_TEXT));
        assertEquals("RECOMMEND", opens(n).getStringExtra("mode"));
    }

    /** While blocked every push is dropped; with push turned off a chat is still stored but not notified. */
    @Test
    public void blockAndPushOff() throws Exception {
        // While blocked, the push leaves no row and no notification.
        app().isBlock = true;
        chat("9003", "seed-mina", "막힘");
        assertTrue(rows("9003").isEmpty());
        assertNull(posted(0x1001));
        app().isBlock = false;
        // Push is turned off through the default preference file. The blocked message stored
        // nothing, so row 0 of key 9003 is this second push.
        PowerPreference.getDefaultFile().putString("myPushYn", "N");
        chat("9003", "seed-mina", "조용히");
        assertEquals("N", rows("9003").get(0).getRead_yn());
        assertNull(posted(0x1001));
    }
}
