package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.roughike.bottombar.BottomBar;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ChatActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.vo.ChatMsgVo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The 쪽지 tab (J20-J22): my rooms, deleting one, opening one, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    Store store;
    String me;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        me = app().myUserId;
        store.addUser(me, "테스터", "남", "30대");
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    /** A call to the backend replacement as another member's device makes it; returns its Result. */
    static JSONObject post(String api, String... kv) {
        FormBody.Builder b = new FormBody.Builder();
        for (int i = 0; i < kv.length; i += 2) b.add(kv[i], kv[i + 1]);
        try {
            String s = new OkHttpClient().newCall(new Request.Builder().url("https://talk.example/api/talk/" + api).post(b.build()).build())
                    .execute().body().string();
            return (JSONObject) ((JSONObject) JSONValue.parse(s)).get("Result");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until no AsyncTask runs and the main looper has nothing due: the screen's request chain is over. */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        until(() -> shadowOf(Looper.getMainLooper()).isIdle() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                ? ++quiet[0] > 3 : (quiet[0] = 0) > 0);
    }

    /** A row of this device's chat_msg table, as the push service stores an incoming one. */
    static void local(String seq, String from, String to, String memo, String readYn) {
        ChatMsgVo vo = new ChatMsgVo();
        vo.setMessage_key(seq);
        vo.setFrom_user_id(from);
        vo.setTo_user_id(to);
        vo.setMemo(memo);
        vo.setReg_date("2024-12-01 18:12:53");
        vo.setRead_yn(readYn);
        app().mDbManager.setMessage(vo);
    }

    static List<ChatMsgVo> rows(String seq) {
        HashMap<String, String> hm = new HashMap<>();
        hm.put("message_key", seq);
        return app().mDbManager.getMessageList(hm);
    }

    /** Signs this device in (J1) and shows Home's 쪽지 tab; returns its room list. */
    private RecyclerView messageTab() {
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        HomeActivity home = open(next());
        ((BottomBar) home.findViewById(R.id.bottomBar)).selectTabAtPosition(2);
        shadowOf(Looper.getMainLooper()).idle();
        return home.findViewById(R.id.message_rv);
    }

    private static View row(RecyclerView rv, int i) {
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv.getChildAt(i);
    }

    /** J20: the 쪽지 tab lists my rooms with the partner, the last memo and the unread count kept in SQLite. */
    @Test
    public void listsMyRoomsWithUnreadCounts() {
        String seq = (String) post("messageWrite.do", "from_user_id", "seed-mina", "to_user_id", me, "memo", "안녕하세요").get("message_key");
        local(seq, "seed-mina", me, "안녕하세요", "N");
        local(seq, "seed-mina", me, "뭐해요", "N");
        RecyclerView rv = messageTab();
        until(() -> rv.getAdapter().getItemCount() == 1);
        String t = texts(row(rv, 0));
        assertTrue(t, t.contains("안녕하세요") && t.contains("미나, 여, 20대"));
        assertTrue(t, t.contains("2\n"));
    }

    /** J21: long-press → 대화삭제 → 예 deletes the room here and on the server; it leaves the list and takes no more messages. */
    @Test
    public void deletesARoom() {
        String seq = (String) post("messageWrite.do", "from_user_id", "seed-mina", "to_user_id", me, "memo", "지울 대화").get("message_key");
        local(seq, "seed-mina", me, "지울 대화", "N");
        RecyclerView rv = messageTab();
        until(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(row(rv, 0).findViewById(R.id.message_ll_view).performLongClick());
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("대화삭제", shadowOf(d).getTitle().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until(() -> "선택한 대화가 삭제됨!!".equals(ShadowToast.getTextOfLatestToast()));
        until(() -> rv.getAdapter().getItemCount() == 0);
        assertTrue(rows(seq).isEmpty());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("02", post("insertChatMsg.json", "message_key", seq, "from_user_id", "seed-mina", "memo", "x").get("isSuccess"));
    }

    /** J22: a row opens ChatActivity with the stored history; a partner I blocked gets msg_block_text instead of the input. */
    @Test
    public void opensARoomWithItsHistory() {
        String seq = (String) post("messageWrite.do", "from_user_id", "seed-mina", "to_user_id", me, "memo", "처음 인사").get("message_key");
        local(seq, "seed-mina", me, "처음 인사", "N");
        local(seq, me, "seed-mina", "답장", "Y");
        store.addBlack(me, "seed-mina");
        RecyclerView rv = messageTab();
        until(() -> rv.getAdapter().getItemCount() == 1);
        row(rv, 0).findViewById(R.id.message_ll_view).performClick();
        Intent it = next();
        assertEquals(ChatActivity.class.getName(), it.getComponent().getClassName());
        ChatActivity chat = open(it);
        ListView list = chat.findViewById(R.id.chat_list);
        until(() -> list.getAdapter().getCount() == 2);
        settle();
        String t = texts(chat.getWindow().getDecorView());
        assertTrue(t, t.contains("미나 [여20대]님과 채팅") && t.contains("처음 인사") && t.contains("답장"));
        assertEquals(View.VISIBLE, chat.findViewById(R.id.msg_block_text).getVisibility());
        assertEquals(View.GONE, chat.findViewById(R.id.msg_send_input).getVisibility());
        assertEquals("0", app().mDbManager.getMessageCnt(seq));
    }
}
