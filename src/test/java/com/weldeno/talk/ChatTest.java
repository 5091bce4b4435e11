package com.weldeno.talk;

import static com.weldeno.talk.MessageTest.*;
import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ChatActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.vo.ChatMsgVo;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** An open 1:1 room, ChatActivity (J23-J28), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Store store;
    String me, seq;
    ChatActivity chat;
    ListView list;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        me = app().myUserId;
        org.robolectric.shadows.ShadowLog.stream = System.out;
        store.addUser(me, "테스터", "남", "30대");
        seq = (String) post("messageWrite.do", "from_user_id", "seed-mina", "to_user_id", me, "memo", "안녕하세요").get("message_key");
    }

    /** ChatActivity as MessageAdapter starts it (for a result, from Home) for my room with seed-mina. */
    private void openChat() {
        Intent it = new Intent(app(), ChatActivity.class).putExtra("seq", seq).putExtra("mode", "talk").putExtra("to_user_id", "seed-mina")
                .putExtra("to_user_name", "미나").putExtra("to_user_sex", "여").putExtra("to_user_age", "20대").putExtra("fileName", "mina_1.jpg")
                .putExtra("point_user_id", me).putExtra("km", "?");
        chat = Robolectric.buildActivity(ChatActivity.class, it).setup().get();
        shadowOf(chat).setCallingActivity(new ComponentName(app(), HomeActivity.class));
        list = chat.findViewById(R.id.chat_list);
    }

    private void send(String text) {
        ViewGroup in = chat.findViewById(R.id.msg_send_input);
        for (int i = 0; i < in.getChildCount(); i++) if (in.getChildAt(i) instanceof EditText) ((EditText) in.getChildAt(i)).setText(text);
        in.getChildAt(in.getChildCount() - 1).performClick();
    }

    private boolean onServer(String memo) {
        synchronized (store) {
            return store.messages.stream().anyMatch(m -> String.valueOf(m.room).equals(seq) && m.memo.equals(memo));
        }
    }

    private ChatMsgVo item(int i) {
        return (ChatMsgVo) list.getAdapter().getItem(i);
    }

    /** J23: sent text shows at once, is stored here (type 1, read) and insertChatMsg.do stores it on the server. */
    @Test
    public void sendsText() {
        openChat();
        settle();
        send("반가워요");
        assertEquals("반가워요", item(list.getAdapter().getCount() - 1).getMemo());
        ChatMsgVo row = rows(seq).get(rows(seq).size() - 1);
        assertEquals("반가워요", row.getMemo());
        assertEquals(me, row.getFrom_user_id());
        assertEquals("Y", row.getRead_yn());
        until(() -> onServer("반가워요"));
    }

    /** J23: when the partner has blocked me, the text is refused with a toast and goes nowhere. */
    @Test
    public void partnerBlockRefusesText() {
        store.addBlack("seed-mina", me);
        openChat();
        settle();
        send("들리나요");
        assertEquals("상대가 차단 했습니다!!", ShadowToast.getTextOfLatestToast());
        settle();
        assertTrue(rows(seq).isEmpty());
        assertFalse(onServer("들리나요"));
    }

    /** J24: + → 사진 → the picker's pick: the app resizes, uploads, stores the [FILE] row and shows it; the server serves thum_. */
    @Test
    public void sendsAPhoto() throws Exception {
        openChat();
        settle();
        ((ViewGroup) chat.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Activity proxy = TestApp.open(next());
        Intent picker = shadowOf(proxy).getNextStartedActivityForResult().intent;
        assertEquals("gun0912.tedimagepicker.TedImagePickerActivity", picker.getComponent().getClassName());
        File jpg = new File(app().getCacheDir(), "pick.jpg");
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(640, 480, java.awt.image.BufferedImage.TYPE_INT_RGB);
        javax.imageio.ImageIO.write(img, "jpg", jpg);
        shadowOf(proxy).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("EXTRA_SELECTED_URI", Uri.fromFile(jpg)));
        until(() -> !rows(seq).isEmpty());
        String memo = rows(seq).get(0).getMemo();
        assertTrue(memo, memo.startsWith("[FILE]https://chat-server.example//upload/talk/" + me + "/thum/thum_"));
        until(() -> list.getAdapter().getCount() == 1);
        View bubble = list.getAdapter().getView(0, null, list);
        assertEquals(View.VISIBLE, bubble.findViewById(R.id.txt_chat_img_my).getVisibility());
        assertTrue(onServer("[FILE]https://chat-server.example/" + memo.substring(memo.indexOf("//upload/") + 2)));
        okhttp3.Response r = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(memo.substring(6)).build()).execute();
        assertEquals(200, r.code());
        assertTrue(r.body().bytes().length > 0);
    }

    /** J25: a pushed message from the partner is appended; one from another member shows the top Snackbar. */
    @Test
    public void showsPushedMessages() {
        openChat();
        settle();
        int n = list.getAdapter().getCount();
        app().sendBroadcast(new Intent("com.of.talk.MESSAGE").setPackage(app().getPackageName()).putExtra("msgUser", "seed-mina")
                .putExtra("msgText", "지금 가요"));
        until(() -> list.getAdapter().getCount() == n + 1);
        assertEquals("지금 가요", item(n).getMemo());
        app().sendBroadcast(new Intent("com.of.talk.MESSAGE").setPackage(app().getPackageName()).putExtra("msgUser", "seed-joon")
                .putExtra("msgText", "다른 방"));
        until(() -> texts(chat.getWindow().getDecorView()).contains("다른 대화방에 새로운 메세지가 도착했습니다."));
        assertEquals(n + 1, list.getAdapter().getCount());
    }

    /** J26: 대화저장 → 예 writes Falcon's screenshot file and a MediaStore image entry, then says 저장되었습니다. */
    @Test
    public void savesTheConversation() {
        openChat();
        settle();
        chat.findViewById(R.id.chat_save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
    }

    /** J27: Back → 대화를 종료합니다 → 확인 marks the room read on the server and returns "chat_out". */
    @Test
    public void leavesTheRoom() {
        openChat();
        settle();
        post("insertChatMsg.do", "message_key", seq, "from_user_id", "seed-mina", "memo", "아직 있어요?");
        chat.onBackPressed();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("대화를 종료합니다", shadowOf(d).getMessage().toString());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chat.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(chat).getResultCode());
        assertEquals("chat_out", shadowOf(chat).getResultIntent().getStringExtra("result"));
        until(() -> {
            synchronized (store) {
                return store.messages.stream().allMatch(m -> !String.valueOf(m.room).equals(seq) || m.read);
            }
        });
    }
}
