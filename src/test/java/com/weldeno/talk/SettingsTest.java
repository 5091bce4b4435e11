/*
 * Drives the settings tab and screen, the terms screen, the refund entry and the cash-out form and
 * history, each started through Robolectric against the Store backend that boot returns. A test
 * starts an activity, clicks views, waits for a toast or a filled view, and then checks the
 * changes the screen caused in Store, in app() fields and in PowerPreference. setUp registers an
 * account under app().myUserId before each test, so every screen acts on that account, and several
 * tests edit its fields before starting a screen to choose the server's answer.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.preference.PowerPreference;
import com.weldeno.talk.fragment.ConfigFragment;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ConfigActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.MoneyActivity;
import com.weldeno.talk.view.MoneyWriteActivity;
import com.weldeno.talk.view.MyAllViewActivity;
import com.weldeno.talk.view.RefundActivity;
import com.weldeno.talk.view.Yk;
import com.weldeno.talk.vo.ChatMsgVo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings tab, the settings screen, terms texts and the star cash-out screens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    Store store;
    Store.User me;

    @Before
    public void setUp() {
        // Posting notifications is granted at boot, so screens that post them do not stop for a
        // permission request.
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        // The account is stored under the device's own user id, which is the one the screens send
        // to the server.
        me = store.addUser(app().myUserId, "설정", "남", "30대");
    }

    private static String toast() {
        // String.valueOf turns a missing toast into the text "null", so comparing against it fails
        // cleanly instead of throwing.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    private static <T extends Activity> T start(Class<T> c, String... extras) {
        Intent it = new Intent(app(), c);
        // The extras are read as key/value pairs, so the count must be even; an odd count reads
        // past the end of the array.
        for (int i = 0; i < extras.length; i += 2) it.putExtra(extras[i], extras[i + 1]);
        return Robolectric.buildActivity(c, it).setup().get();
    }

    /** The next started activity of class c (others the screen starts on the way are passed over). */
    private static Intent started(Class<?> c) {
        Intent it;
        // Calls next() until an intent for class c turns up and returns that one.
        do it = next(); while (!c.getName().equals(it.getComponent().getClassName()));
        return it;
    }

    private HomeActivity configTab() {
        HomeActivity home = start(HomeActivity.class);
        home.findViewById(R.id.tab_config).performClick();
        // The fragment swap does not happen inside the click, so the test waits for the nav host
        // to hold ConfigFragment.
        until(() -> home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof ConfigFragment);
        return home;
    }

    /** J8: withdraw from the settings screen; the process ends and the next start is told to wait. */
    @Test
    public void withdraw() {
        // The unread message is stored locally so that the count falling to "0" afterwards shows
        // that withdrawing clears the local messages.
        ChatMsgVo vo = new ChatMsgVo();
        vo.setMessage_key("1");
        vo.setFrom_user_id("seed-mina");
        vo.setTo_user_id(me.user_id);
        vo.setMemo("안녕");
        vo.setRead_yn("N");
        app().mDbManager.setMessage(vo);
        ConfigActivity config = start(ConfigActivity.class);
        config.findViewById(R.id.config_out_btn).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("회원 탈퇴 합니다.\n15일 후 재가입 가능합니다.", shadowOf(confirm).getMessage().toString());
        // The condition passed to until never holds, so the block is expected to end through the
        // app's exit, with exit status 0.
        Integer status = exitStatus(() -> {
            confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until(() -> false);
        });
        assertEquals(Integer.valueOf(0), status);
        assertEquals("회원 탈퇴 처리 완료!!", toast());
        assertEquals("N", me.use_yn);
        assertEquals("0", app().mDbManager.getMessageAllCnt());
        assertTrue(config.isFinishing());
    }

    /** J8: a refused withdrawal keeps the account and the messages. */
    @Test
    public void withdrawRefused() {
        // Setting use_yn to "X" beforehand makes the server fail the withdrawal, so an error toast
        // is shown and the screen stays open.
        me.use_yn = "X";
        ConfigActivity config = start(ConfigActivity.class);
        config.findViewById(R.id.config_out_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitToast("오류!!");
        assertFalse(config.isFinishing());
    }

    /** J57: the location switch asks for permission and keeps the answer in pref myGpsYn. */
    @Test
    public void locationSwitch() {
        HomeActivity home = configTab();
        CheckBox gps = home.findViewById(R.id.config_gps);
        assertFalse(gps.isChecked());
        String[] both = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[][] answers = {{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED},
                {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}};
        String[] said = {"위치 권한이 거부되었습니다.", "위치 권한이 허용되었습니다."};
        // The first round answers "denied" and the second "granted". Each round asserts the toast,
        // the checkbox state and the Y/N value stored under myGpsYn.
        for (int i = 0; i < 2; i++) {
            gps.performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult ask;
            // Other started intents are passed over until the permission request intent shows up.
            do ask = shadowOf(home).getNextStartedActivityForResult();
            while (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(ask.intent.getAction()));
            assertArrayEquals(both, ask.intent.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
            // In the granting round the permissions are also granted on the shadow app before the
            // result is delivered, so the app's state agrees with the delivered answer.
            if (i == 1) shadowOf(app()).grantPermissions(both);
            shadowOf(home).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", both)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", answers[i]));
            waitToast(said[i]);
            assertEquals(i == 1, gps.isChecked());
            assertEquals(i == 1 ? "Y" : "N", PowerPreference.getDefaultFile().getString("myGpsYn", ""));
        }
        // Unticking the checkbox stores N at once, without a new permission request.
        gps.performClick();
        assertEquals("N", PowerPreference.getDefaultFile().getString("myGpsYn", ""));
    }

    /** J58: the settings links open the terms texts and the profile screen; the version is shown. */
    @Test
    public void settingsLinks() {
        HomeActivity home = configTab();
        assertEquals("앱 버전: 0.9", ((TextView) home.findViewById(R.id.config_version)).getText().toString());
        int[] buttons = {R.id.config_yak1_btn, R.id.config_yak2_btn, R.id.config_yak3_btn};
        // The three buttons open Yk with the modes yk1, yk2 and yk4; RefundActivity shows the yk3
        // text.
        String[] modes = {"yk1", "yk2", "yk4"};
        for (int i = 0; i < 3; i++) {
            home.findViewById(buttons[i]).performClick();
            assertEquals(modes[i], started(Yk.class).getStringExtra("mode"));
        }
        home.findViewById(R.id.set_profile_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult it = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(MyAllViewActivity.class.getName(), it.intent.getComponent().getClassName());
        // The profile screen is started for a result with request code 1.
        assertEquals(1, it.requestCode);
    }

    /** J59: a terms text is fetched by mode; an unknown mode is an error. */
    @Test
    public void termsText() {
        Yk yk = start(Yk.class, "mode", "yk2");
        TextView text = yk.findViewById(R.id.yk_text);
        until(() -> text.getText().length() > 0);
        // The text the screen shows must equal the server's terms entry stored for that mode.
        assertEquals(store.terms.get("yk2"), text.getText().toString());

        // Store has no yk99 entry, so the screen shows the error toast.
        start(Yk.class, "mode", "yk99");
        waitToast("오류!!");
    }

    /** J60: the push mode is read from the server, changed and read back; the version button opens the market. */
    @Test
    public void pushOnOff() {
        // With noti_yn at N the screen must start with "none" ticked. Ticking it again switches
        // the mode to A, which must then be stored in three places: the server account,
        // app().myPushYn and the myPushYn preference.
        me.noti_yn = "N";
        ConfigActivity config = start(ConfigActivity.class);
        CheckBox ring = config.findViewById(R.id.config_ring), none = config.findViewById(R.id.config_none);
        until(() -> none.isChecked());
        assertFalse(ring.isChecked());
        none.performClick();
        waitToast("설정변경완료!!");
        assertTrue(ring.isChecked());
        assertEquals("A", me.noti_yn);
        assertEquals("A", app().myPushYn);
        assertEquals("A", PowerPreference.getDefaultFile().getString("myPushYn", ""));

        // A fresh screen must read the new mode back from the server and tick "ring".
        ConfigActivity again = start(ConfigActivity.class);
        CheckBox ring2 = again.findViewById(R.id.config_ring), none2 = again.findViewById(R.id.config_none);
        until(() -> ring2.isChecked());
        assertFalse(none2.isChecked());

        again.findViewById(R.id.config_version_btn).performClick();
        Intent market = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.weldeno.talk", market.getDataString());
    }

    /** J65: the refund screen shows the consent text and opens the request and history screens. */
    @Test
    public void refundEntry() {
        RefundActivity refund = start(RefundActivity.class);
        TextView text = refund.findViewById(R.id.bank_yk_txt);
        until(() -> text.getText().length() > 0);
        assertEquals(store.terms.get("yk3"), text.getText().toString());
        // The request button checks consent first: without the bank_yk tick it shows a toast and
        // starts no activity.
        refund.findViewById(R.id.user_bank_btn).performClick();
        assertEquals("환급에 필요한 개인정보 수집 및 활용에 동의 하세요", toast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        refund.findViewById(R.id.bank_yk).performClick();
        refund.findViewById(R.id.user_bank_btn).performClick();
        assertEquals(MoneyWriteActivity.class.getName(), next().getComponent().getClassName());
        refund.findViewById(R.id.user_money_btn).performClick();
        assertEquals(MoneyActivity.class.getName(), next().getComponent().getClassName());
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Account, holder, resident number and address of the cash-out form. */
    private static void form(android.app.Activity w) {
        type(w, R.id.user_bank_num, "1");
        type(w, R.id.user_bank_name, "설정");
        type(w, R.id.user_jumin1, "900101");
        type(w, R.id.user_jumin2, "1234567");
        type(w, R.id.user_bank_addr, "서울");
    }

    /** J66: a cash-out of stars is checked, sent and the stars are reserved on the server. */
    @Test
    public void cashOut() {
        // A balance of 6000 shows as 6000 stars worth 6000, and the seekbar maximum and the amount
        // field both start at the full balance.
        me.user_r = 6000;
        MoneyWriteActivity w = start(MoneyWriteActivity.class);
        TextView have = w.findViewById(R.id.user_out_point);
        until(() -> have.getText().length() > 0);
        assertEquals("환급가능 별 : 6000개(6000원)", have.getText().toString());
        SeekBar seek = w.findViewById(R.id.seekBar1);
        assertEquals(6000, seek.getMax());
        assertEquals("6000", ((TextView) w.findViewById(R.id.user_bank_out_point)).getText().toString());

        View save = w.findViewById(R.id.user_money_save_btn);
        // The save button validates in a fixed order: bank, account number, the 5000-star minimum,
        // and then the balance. Each check shows its own toast.
        save.performClick();
        assertEquals("입금 받을 은행을 선택 하세요", toast());
        w.findViewById(R.id.user_bank).performClick();
        // The bank list is a popup whose content view holds a ViewGroup of items. Index 1 is the
        // bank that the saved record below is expected to name.
        ViewGroup items = (ViewGroup) ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0);
        items.getChildAt(1).performClick();
        save.performClick();
        assertEquals("계좌번호를 입력 하세요", toast());
        type(w, R.id.user_bank_num, "110-123-456789");
        type(w, R.id.user_bank_name, "설정");
        type(w, R.id.user_jumin1, "900101");
        type(w, R.id.user_jumin2, "1234567");
        type(w, R.id.user_bank_addr, "서울시 중구");
        type(w, R.id.user_bank_out_point, "4000");
        save.performClick();
        assertEquals("별 5,000개 이상 환급 가능합니다..", toast());
        type(w, R.id.user_bank_out_point, "7000");
        save.performClick();
        assertEquals("보유한 별이 부족 합니다..", toast());

        // Moving the seekbar to 5000 replaces the 7000 typed before it, so this save passes every
        // check.
        seek.setProgress(5000);
        save.performClick();
        waitToast("환급신청완료!!");
        assertTrue(w.isFinishing());
        // The server takes the 5000 stars off at once, 6000 − 5000 = 1000, and appends a bank
        // record with stat N to the end of store.banks.
        assertEquals(1000, me.user_r);
        Store.Bank b = store.banks.get(store.banks.size() - 1);
        assertEquals(me.user_id + " 신한은행 110-123-456789 설정 5000 N",
                b.user_id + " " + b.bank + " " + b.bank_num + " " + b.bank_name + " " + b.out_point + " " + b.stat);
    }

    /** J66: under 5000 stars the seekbar is off; stars spent elsewhere meanwhile are refused by the server. */
    @Test
    public void cashOutRefused() {
        // At 4999, one star under the minimum, the notice shows and the seekbar is disabled.
        me.user_r = 4999;
        MoneyWriteActivity low = start(MoneyWriteActivity.class);
        TextView notice = low.findViewById(R.id.user_out_point_notice);
        until(() -> notice.getText().length() > 0);
        assertEquals(View.VISIBLE, notice.getVisibility());
        assertEquals("별은 5,000개(5,000원) 부터 환급 가능합니다", notice.getText().toString());
        assertFalse(low.findViewById(R.id.seekBar1).isEnabled());

        me.user_r = 5000;
        MoneyWriteActivity w = start(MoneyWriteActivity.class);
        until(() -> ((TextView) w.findViewById(R.id.user_bank_out_point)).getText().length() > 0);
        w.findViewById(R.id.user_bank).performClick();
        ((ViewGroup) ((ViewGroup) shadowOf(app()).getLatestPopupWindow().getContentView()).getChildAt(0)).getChildAt(0).performClick();
        form(w);
        // The server balance is cut to 100 after the screen has read 5000, so the screen's own
        // check passes and it is the server that refuses. The balance stays at 100 and the form
        // stays open.
        me.user_r = 100;
        w.findViewById(R.id.user_money_save_btn).performClick();
        waitToast("별이 부족 합니다.");
        assertEquals(100, me.user_r);
        assertFalse(w.isFinishing());
    }

    /** J66: a save while the balance is unknown (getR.json refused) is refused, not a crash. */
    @Test
    public void cashOutBeforeBalance() {
        // Without the account, the balance request fails and the screen never learns a balance.
        store.users.remove(me.user_id);
        MoneyWriteActivity w = start(MoneyWriteActivity.class);
        // MessageTest.settle() is called so the screen has handled the failed balance reply before
        // the form is filled.
        MessageTest.settle();
        pick(w.findViewById(R.id.user_bank), "신한은행");
        form(w);
        type(w, R.id.user_bank_out_point, "5000");
        w.findViewById(R.id.user_money_save_btn).performClick();
        // An unknown balance is treated like an insufficient one.
        assertEquals("보유한 별이 부족 합니다..", toast());
    }

    /** J67: the cash-out history lists my requests, paid or waiting; none is said so. */
    @Test
    public void cashOutHistory() {
        MoneyActivity empty = start(MoneyActivity.class);
        waitToast("환급 신청이 없습니다.");
        // With no requests the list adapter holds no items.
        assertEquals(0, ((RecyclerView) empty.findViewById(R.id.bank_rv)).getAdapter().getItemCount());

        // Each of the 21 records gets a distinct seq from store.next(), an amount of 5000 + i and
        // account number i. Only record 0 is marked paid (Y).
        for (int i = 0; i < 21; i++) {
            Store.Bank b = new Store.Bank();
            b.seq = store.next();
            b.user_id = me.user_id;
            b.bank = "국민은행";
            b.bank_name = "설정";
            b.bank_num = "" + i;
            b.out_point = 5000 + i;
            b.stat = i == 0 ? "Y" : "N";
            store.banks.add(b);
        }
        MoneyActivity list = start(MoneyActivity.class);
        RecyclerView rv = list.findViewById(R.id.bank_rv);
        // The first page holds 20 of the 21 records.
        until(() -> rv.getAdapter().getItemCount() == 20);
        // The list is given a 1080x1920 size and laid out so that row views exist to read their
        // texts.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        String first = texts(rv.getChildAt(0));
        // The newest record comes first: i = 20, shown with its account suffix 20 and an amount of
        // 5020, still waiting to be paid.
        assertTrue(first, first.startsWith("국민은행(설정-20)\n환급신청 금액 : 5020별 (5020원)"));
        assertTrue(first, first.contains("입금 대기중"));
        rv.scrollToPosition(19);
        // Scrolling past the last of the 20 loaded rows makes the list fetch the next page, which
        // brings the count to 21.
        rv.scrollBy(0, 10);
        until(() -> rv.getAdapter().getItemCount() == 21);
        rv.scrollToPosition(20);
        // The list is laid out again after jumping to position 20, so that position has a view. It
        // shows record 0, the only paid one.
        rv.layout(0, 0, 1080, 1920);
        String last = texts(rv.getLayoutManager().findViewByPosition(20));
        assertTrue(last, last.startsWith("국민은행(설정-0)") && last.contains("입금 완료"));
    }
}
