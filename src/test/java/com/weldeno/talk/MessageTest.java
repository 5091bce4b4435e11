package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.roughike.bottombar.BottomBar;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ChatActivity;
import com.weldeno.talk.view.BlockListActivity;
import com.weldeno.talk.view.FriendListActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.MessageSendActivity;
import com.weldeno.talk.view.ReportWriteActivity;
import com.weldeno.talk.view.UserAllViewActivity;
import com.weldeno.talk.vo.ChatMsgVo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The 쪽지 tab and the screens around it (J20-J22, J29-J32, SLIPs 1-4), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {
    Store store;
    String me;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        me = app().myUserId;
        store.addUser(me, "테스터", "남", "30대");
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
        assertTrue(t, java.util.Arrays.asList(t.split("\n")).contains("2"));
    }

    /**
     * J21: long-press → 대화삭제 → 예 deletes the room here and on the server; it leaves the list and takes no more messages.
     * SLIP 1: the long-press is consumed, so lifting the finger does not also open the room.
     */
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

    private static MessageSendActivity sendScreen(String to) {
        Intent it = new Intent(app(), MessageSendActivity.class).putExtra("to_user_id", to).putExtra("to_user_name", "소라").putExtra("user_bbs_point", "0");
        MessageSendActivity a = Robolectric.buildActivity(MessageSendActivity.class, it).setup().get();
        settle();
        return a;
    }

    private static void write(Activity a, String text) {
        ((EditText) a.findViewById(R.id.msg_write_str)).setText(text);
        a.findViewById(R.id.msg_yes_button).performClick();
    }

    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** J29: a first message: the server opens the room (seen in the partner's list) and the row is kept under its message_key. */
    @Test
    public void sendsAFirstMessage() {
        MessageSendActivity a = sendScreen("seed-sora");
        write(a, "처음 뵙겠습니다");
        until(() -> "쪽지 전송 완료".equals(toast()));
        assertTrue(a.isFinishing());
        String seq = null;
        for (Object o : (JSONArray) post("myMsgList.do", "user_id", "seed-sora").get("result")) {
            if (me.equals(((JSONObject) o).get("user_id"))) seq = (String) ((JSONObject) o).get("seq");
        }
        assertEquals("처음 뵙겠습니다", rows(seq).get(0).getMemo());
    }

    /** J29: empty text is refused and the popup stays; a gone account (0002), a block made meanwhile (0003) and a known block close it. */
    @Test
    public void firstMessageRefusals() {
        MessageSendActivity a = sendScreen("seed-sora");
        write(a, " ");
        assertEquals("내용을 입력 하세요", toast());
        assertFalse(a.isFinishing());
        store.addUser("gone-" + me, "탈퇴", "여", "20대").use_yn = "N";
        MessageSendActivity gone = sendScreen("gone-" + me);
        write(gone, "안녕하세요");
        until(() -> "탈퇴한 회원 입니다".equals(toast()) && gone.isFinishing());
        MessageSendActivity late = sendScreen("seed-sora");
        store.addBlack("seed-sora", me);
        write(late, "안녕하세요");
        until(() -> "차단 상태인 회원 입니다".equals(toast()) && late.isFinishing());
        a = sendScreen("seed-sora");
        write(a, "안녕하세요");
        assertEquals("상대가 차단 했습니다!!", toast());
        assertTrue(a.isFinishing());
    }

    /** J30: 찜목록 lists my friends; a row opens the profile, my own id says 본인입니다, 삭제 removes the friend on the server. */
    @Test
    public void friendList() {
        store.addFriend(me, "seed-mina");
        store.addFriend(me, me);
        RecyclerView rv = Robolectric.buildActivity(FriendListActivity.class).setup().get().findViewById(R.id.friend_rv);
        until(() -> rv.getAdapter().getItemCount() == 2);
        assertTrue(texts(row(rv, 0)).contains("미나 [여 20대]"));
        row(rv, 1).findViewById(R.id.friend_msg_ll).performClick();
        assertEquals("본인입니다", toast());
        row(rv, 0).findViewById(R.id.friend_msg_ll).performClick();
        Intent it = next();
        assertEquals(UserAllViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("seed-mina", it.getStringExtra("user_id"));
        assertEquals("talk", it.getStringExtra("mode"));
        row(rv, 0).findViewById(R.id.btn_friend_delete).performClick();
        until(() -> "삭제 했습니다".equals(toast()));
        until(() -> rv.getAdapter().getItemCount() == 1);
        synchronized (store) {
            assertTrue(store.friends.stream().noneMatch(p -> p.a.equals(me) && p.b.equals("seed-mina")));
        }
    }

    /** J31: 차단목록 lists whom I blocked; 해제 unblocks on the server and the emptied list says so. */
    @Test
    public void blockList() {
        store.addBlack(me, "seed-joon");
        RecyclerView rv = Robolectric.buildActivity(BlockListActivity.class).setup().get().findViewById(R.id.block_rv);
        until(() -> rv.getAdapter().getItemCount() == 1);
        assertTrue(texts(row(rv, 0)).contains("준호"));
        row(rv, 0).findViewById(R.id.btn_block_delete).performClick();
        until(() -> "차단한 유저가 없습니다!!".equals(toast()));
        assertTrue(ShadowToast.showedToast("차단을 해제 했습니다"));
        assertEquals(0, rv.getAdapter().getItemCount());
        assertEquals("00", post("getBlackList.json", "user_id", me, "black_user_id", "seed-joon").get("isSuccess"));
    }

    /** J32: the popup's window stays secure; 신고 refuses empty fields, then insertReport.do stores the report and the popup closes with 신고 완료. */
    @Test
    public void reportsAMember() {
        Intent it = new Intent(app(), ReportWriteActivity.class).putExtra("to_user_id", "seed-sora").putExtra("to_user_name", "소라")
                .putExtra("memo_type", "프로필");
        ReportWriteActivity a = Robolectric.buildActivity(ReportWriteActivity.class, it).setup().get();
        assertTrue((a.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SECURE) != 0);
        EditText who = a.findViewById(R.id.report_user_str), what = a.findViewById(R.id.report_write_str);
        a.findViewById(R.id.report_yes_button).performClick();
        assertEquals("신고 내용을 입력 하세요", toast());
        who.setText(" ");
        what.setText("욕설을 합니다");
        a.findViewById(R.id.report_yes_button).performClick();
        assertEquals("신고 대상을 입력 하세요", toast());
        who.setText("소라");
        a.findViewById(R.id.report_yes_button).performClick();
        until(() -> "신고 완료".equals(toast()) && a.isFinishing());
        synchronized (store) {
            assertTrue(store.reports.stream().anyMatch(r -> r.user_id.equals(me) && r.to_user_id.equals("seed-sora")
                    && r.memo.equals("욕설을 합니다") && r.memo_type.equals("프로필")));
        }
    }

    /** The friend list (true) or the block list, each with n rows of its own on the server, scrolled to its end and settled. */
    private RecyclerView pagedList(boolean friends, int n) {
        for (int i = 0; i < n; i++) {
            if (friends) store.addFriend(me, "f" + i + "-" + me);
            else store.addBlack(me, "b" + i + "-" + me);
        }
        Activity a = friends ? Robolectric.buildActivity(FriendListActivity.class).setup().get() : Robolectric.buildActivity(BlockListActivity.class).setup().get();
        RecyclerView rv = a.findViewById(friends ? R.id.friend_rv : R.id.block_rv);
        until(() -> rv.getAdapter().getItemCount() == Math.min(n, 20));
        rv.scrollToPosition(19);
        row(rv, 0);
        settle();
        return rv;
    }

    /** SLIP 2: with exactly 20 rows, the empty page 2 keeps the list, and the block list does not call itself empty. */
    @Test
    public void emptyLaterPageKeepsTheList() {
        assertEquals(20, pagedList(true, 20).getAdapter().getItemCount());
        assertEquals(20, pagedList(false, 20).getAdapter().getItemCount());
        assertFalse(ShadowToast.showedToast("차단한 유저가 없습니다!!"));
    }

    /** SLIP 3: a delete after page 2 was loaded reloads the list from page 1. */
    @Test
    public void deleteReloadsFromPageOne() {
        for (boolean friends : new boolean[] {true, false}) {
            RecyclerView rv = pagedList(friends, 21);
            assertEquals(21, rv.getAdapter().getItemCount());
            row(rv, 0).findViewById(friends ? R.id.btn_friend_delete : R.id.btn_block_delete).performClick();
            until(() -> rv.getAdapter().getItemCount() > 0 && rv.getAdapter().getItemCount() != 21);
            settle();
            assertEquals(20, rv.getAdapter().getItemCount());
        }
    }

    /** SLIP 4: a recycled block-list row that now shows a default avatar drops the previous user's photo click. */
    @Test
    @SuppressWarnings("unchecked")
    public void recycledBlockRowDropsPhotoClick() {
        store.addUser("plain-" + me, "민지", "여", "20대");
        store.addBlack(me, "seed-mina");
        store.addBlack(me, "plain-" + me);
        RecyclerView rv = Robolectric.buildActivity(BlockListActivity.class).setup().get().findViewById(R.id.block_rv);
        until(() -> rv.getAdapter().getItemCount() == 2);
        RecyclerView.Adapter<RecyclerView.ViewHolder> ad = (RecyclerView.Adapter<RecyclerView.ViewHolder>) rv.getAdapter();
        RecyclerView.ViewHolder h = ad.createViewHolder(rv, 0);
        ad.bindViewHolder(h, 0);
        ad.bindViewHolder(h, 1);
        h.itemView.findViewById(R.id.block_imgview).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
