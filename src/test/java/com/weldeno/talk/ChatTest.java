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
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ChatActivity;
import com.weldeno.talk.view.ChatPhotoViewActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.vo.ChatMsgVo;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** An open 1:1 room, ChatActivity (J23-J28, SLIP 5), against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
    Store store;
    String me, seq;
    ChatActivity chat;
    ActivityController<ChatActivity> ctl;
    ListView list;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        me = app().myUserId;
        store.addUser(me, "테스터", "남", "30대");
        seq = (String) post("messageWrite.do", "from_user_id", "seed-mina", "to_user_id", me, "memo", "안녕하세요").get("message_key");
    }

    /** ChatActivity as MessageAdapter starts it (for a result, from Home) for my room with seed-mina. */
    private void openChat() {
        Intent it = new Intent(app(), ChatActivity.class).putExtra("seq", seq).putExtra("mode", "talk").putExtra("to_user_id", "seed-mina")
                .putExtra("to_user_name", "미나").putExtra("to_user_sex", "여").putExtra("to_user_age", "20대").putExtra("fileName", "mina_1.jpg")
                .putExtra("point_user_id", me).putExtra("km", "?");
        chat = (ctl = Robolectric.buildActivity(ChatActivity.class, it).setup()).get();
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

    /** J23: a text the server refuses (the partner blocked me meanwhile) is reported, not passed off as sent. */
    @Test
    public void refusedTextIsReported() {
        openChat();
        settle();
        store.addBlack("seed-mina", me);
        send("들리나요");
        waitToast("전송 오류!!");
        assertFalse(onServer("들리나요"));
    }

    /** The user's pick in the photo picker the attachment menu's first item opens; the app's own callback gets a real JPEG. */
    private void pickPhoto() throws Exception {
        ((ViewGroup) chat.findViewById(R.id.msg_send_input)).getChildAt(0).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        pickImage(640, 480);
    }

    /** J24: + → 사진 → a pick: the app resizes, uploads, stores the [FILE] row and shows it; the server serves thum_. */
    @Test
    public void sendsAPhoto() throws Exception {
        openChat();
        settle();
        pickPhoto();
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

    /** J24: a photo into a room the partner deleted: insertChatMsg.json answers "02", the app says so and closes. */
    @Test
    public void photoIntoADeletedRoomCloses() throws Exception {
        openChat();
        settle();
        post("messageDelete.do", "seq", seq, "to_user_id", me);
        pickPhoto();
        until(() -> "삭제된 대화방 입니다!!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(chat.isFinishing());
        assertTrue(rows(seq).isEmpty());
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

    /** J25: a room destroyed without finish (a rotation) takes no more pushed messages. */
    @Test
    public void destroyedRoomDropsItsReceiver() {
        openChat();
        settle();
        int n = list.getAdapter().getCount();
        ctl.pause().stop().destroy();
        app().sendBroadcast(new Intent("com.of.talk.MESSAGE").setPackage(app().getPackageName()).putExtra("msgUser", "seed-mina")
                .putExtra("msgText", "늦은 메시지"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(n, list.getAdapter().getCount());
    }

    /** J26: 대화저장 → 예 writes Falcon's screenshot file and a MediaStore image entry, then says 저장되었습니다. */
    @Test
    public void savesTheConversation() throws Exception {
        openChat();
        settle();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        chat.findViewById(R.id.chat_save_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("저장되었습니다", ShadowToast.getTextOfLatestToast());
        File[] shots = new File(app().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "ymy/screenshots_" + app().getPackageName()).listFiles();
        assertEquals(1, shots.length);
        assertTrue(shots[0].getName().matches("원피트_\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.png"));
        try (Cursor c = app().getContentResolver().query(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY),
                null, MediaStore.Images.Media.DISPLAY_NAME + "=? AND " + MediaStore.Images.Media.IS_PENDING + "=0",
                new String[] {shots[0].getName()}, null)) {
            assertEquals(1, c.getCount());
        }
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

    /** J28: a photo bubble opens ChatPhotoViewActivity, which loads the original: "thum/thum_" removed (only the original is stored). */
    @Test
    public void showsAChatPhotoFullSize() throws Exception {
        java.io.ByteArrayOutputStream b = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "jpg", b);
        synchronized (store) {
            store.files.put("upload/talk/seed-mina/chat_" + seq + ".jpg", b.toByteArray());
        }
        String url = "https://chat-server.example//upload/talk/seed-mina/thum/thum_chat_" + seq + ".jpg";
        local(seq, "seed-mina", me, "[FILE]" + url, "N");
        openChat();
        until(() -> list.getAdapter().getCount() == 1);
        list.getAdapter().getView(0, null, list).findViewById(R.id.txt_chat_img_you).performClick();
        Intent it = next();
        assertEquals(url, it.getStringExtra("fileName"));
        ChatPhotoViewActivity view = TestApp.open(it);
        ImageView img = view.findViewById(R.id.viewFile);
        until(() -> img.getDrawable() != null);
        view.findViewById(R.id.btn_view_out).performClick();
        assertTrue(view.isFinishing());
    }

    /** Issue 16 #20: the partner's file that is no picture shows as text, also in a row that showed a photo before. */
    @Test
    public void partnerFileThatIsNoPicture() {
        local(seq, "seed-mina", me, "[FILE]https://chat-server.example//upload/talk/seed-mina/a.jpg", "N");
        local(seq, "seed-mina", me, "[FILE]https://chat-server.example//upload/talk/seed-mina/b.pdf", "N");
        openChat();
        until(() -> list.getAdapter().getCount() == 2);
        View row = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals(View.GONE, row.findViewById(R.id.txt_chat_img_you).getVisibility());
        assertEquals("https://chat-server.example//upload/talk/seed-mina/b.pdf\n", texts(row.findViewById(R.id.txt_chat_msg_you)));
    }

    /** SLIP 5: text sent before chatMsgUpdate.do answers must not take over that reply's code: the block checks still run. */
    @Test
    public void earlyTextKeepsTheBlockChecks() {
        local(seq, "seed-mina", me, "안녕하세요", "N");
        store.addBlack(me, "seed-mina");
        synchronized (store) { // the backend answers nothing until the text is on its way
            openChat();
            until(() -> list.getAdapter().getCount() == 1);
            send("먼저 보내요");
        }
        settle();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.msg_block_text).getVisibility());
    }
}
