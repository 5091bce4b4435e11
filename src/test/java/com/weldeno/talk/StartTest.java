/*
 * Exercises the app's start path against the Store backend. MainActivity is launched as the
 * launcher would start it, and the test follows the intents it starts, answers its dialogs and
 * waits for its toasts. It then covers sign-up, typed-ID login, the permission consent screen and
 * the crash report screen. The helpers share a polling style: waitFor runs TedPermission's screen
 * whenever the chain starts it, dialog waits for a new dialog, press idles the main looper so the
 * click is delivered, and toast consumes the matched toast.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.ConfigActivity;
import com.weldeno.talk.view.ErrorViewActivity;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.JoinActivity;
import com.weldeno.talk.view.JoinStartZeroActivity;
import com.weldeno.talk.view.LoginActivity;
import com.weldeno.talk.view.UserAllViewActivity;

import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The start chain: MainActivity as the launcher starts it, sign-up, login and the crash screen, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    Store store;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
    }

    private Activity launch() {
        return Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
    }

    /** A name no other account holds (the server refuses taken names). */
    private static String name() {
        // Eight characters of a random UUID keep names unique across tests that share the store's
        // name check.
        return "t" + UUID.randomUUID().toString().substring(0, 8);
    }

    /** until(), running TedPermission's screen if the chain starts it on the way. */
    private static void waitFor(BooleanSupplier done) {
        until(() -> {
            // The peek does not consume the intent, so other intents stay queued for next(); only
            // a screen from the com.gun0912. package is taken off the queue and opened.
            Intent it = shadowOf(app()).peekNextStartedActivity();
            if (it != null && it.getComponent() != null && it.getComponent().getClassName().startsWith("com.gun0912."))
                open(shadowOf(app()).getNextStartedActivity());
            return done.getAsBoolean();
        });
    }

    /** Waits for a dialog other than prev to show. */
    private static AlertDialog dialog(AlertDialog prev) {
        // The new dialog is told apart from the previous one by identity, because Robolectric only
        // reports the latest dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != prev && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks a dialog button; the dialog delivers the click through the main looper. */
    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        // Resetting after a match makes the next wait require a fresh toast, even when it has the
        // same text, as in the repeated login errors.
        ShadowToast.reset();
    }

    /** J1: a known device signs in and lands on Home's first tab. */
    @Test
    public void signsInToHome() {
        // The account is registered under the device's own id, so MainActivity finds it without a
        // login form.
        store.addUser(app().myUserId, "테스터", "남", "30대");
        launch();
        Intent it = next();
        assertEquals(HomeActivity.class.getName(), it.getComponent().getClassName());
        // The user name is set on the app before Home is opened.
        assertEquals("테스터", app().myUserName);
        HomeActivity home = open(it);
        // The title is filled after the activity starts, so the test waits for it to be non-empty.
        until(() -> ((TextView) home.findViewById(R.id.app_title)).getText().length() > 0);
        assertEquals("원피트", ((TextView) home.findViewById(R.id.app_title)).getText().toString());
    }

    /** J2: the server's app_version is newer than 9: "예" opens app_url and closes, "아니오" only closes. */
    @Test
    public void promptsUpdate() {
        // The version entry under the key "G/OF" is what MainActivity compares with its own
        // version 9; "10" makes the server's version newer.
        Map<Object, Object> v = store.versions.get("G/OF");
        v.put("app_version", "10");
        Activity main = launch();
        AlertDialog d = dialog(null);
        assertEquals("업데이트 알림", shadowOf(d).getTitle().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        Intent it = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, it.getAction());
        assertEquals("https://talk.example/app", it.getDataString());
        assertTrue(main.isFinishing());

        Activity again = launch();
        press(dialog(d), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(again.isFinishing());
        // "아니오" starts no activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** J3 (and userOut.do, outUserSave.do): withdrawn in settings, re-join waits 15 days; after that "예" removes the account and opens sign-up. */
    @Test
    public void rejoinsAfterWithdrawing() {
        String me = app().myUserId;
        store.addUser(me, name(), "여", "20대");
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        config.findViewById(R.id.config_out_btn).performClick();
        AlertDialog out = dialog(null);
        press(out, DialogInterface.BUTTON_POSITIVE);
        // The settings withdrawal ends the process with status 0, and the account is left with
        // use_yn N and an out date.
        assertEquals(Integer.valueOf(0), exitStatus(() -> until(() -> false)));
        assertEquals("N", store.user(me).use_yn);

        Activity main = launch();
        AlertDialog wait = dialog(out);
        assertEquals("15일 후에 재 가입 가능합니다?.", shadowOf(wait).getMessage().toString());
        press(wait, DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());

        // Moving out_date back 15 days makes the waiting period appear to have passed, without
        // changing the clock.
        store.user(me).out_date = store.user(me).out_date.minusDays(15);
        launch();
        AlertDialog rejoin = dialog(wait);
        assertEquals("탈퇴 회원입니다.\n재 가입을 하시겠습니까?.", shadowOf(rejoin).getMessage().toString());
        press(rejoin, DialogInterface.BUTTON_POSITIVE);
        Intent it = next();
        assertEquals(JoinActivity.class.getName(), it.getComponent().getClassName());
        assertEquals("01000000000", it.getStringExtra("user_phone_txt"));
        // Confirming re-joining deletes the old account from the store before the sign-up form
        // opens with the phone number.
        assertNull(store.user(me));
    }

    private static JoinActivity join() {
        // JoinActivity is opened directly with the phone extra, as MainActivity passes it in the
        // re-join case above.
        return open(new Intent(app(), JoinActivity.class).putExtra("user_phone_txt", "01000000000"));
    }

    /** J4: a new device signs up (insertUser.do), then MainActivity finds the account and opens Home. */
    @Test
    public void signsUp() {
        String name = name();
        JoinActivity join = join();
        ((EditText) join.findViewById(R.id.login_name)).setText(name);
        pick(join.findViewById(R.id.user_gender), "여");
        pick(join.findViewById(R.id.user_age), "20대");
        // ykAll ticks all three consent boxes at once.
        join.findViewById(R.id.ykAll).performClick();
        join.findViewById(R.id.user_login_btn).performClick();
        Intent it = next();
        assertEquals(MainActivity.class.getName(), it.getComponent().getClassName());
        assertTrue(join.isFinishing());
        Store.User u = store.user(app().myUserId);
        // A new account is stored with noti_yn A and use_yn Y.
        assertEquals(name + "/여/20대/01000000000/A/Y", u.user_name + "/" + u.user_sex + "/" + u.user_age + "/" + u.user_phone + "/" + u.noti_yn + "/" + u.use_yn);
        open(it);
        // The MainActivity started after sign-up finds the new account and goes on to Home.
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(name, app().myUserName);
    }

    /** J4 refusals in the form's order, then insertUser.do's: a taken name ("02") keeps the form, an existing account closes it. */
    @Test
    public void signUpRefusals() {
        // Each submit fixes one more field, so every refusal is seen in the order the form checks
        // them. The last one comes from the server: the fixed name is one the store already holds.
        JoinActivity join = join();
        EditText nameBox = join.findViewById(R.id.login_name);
        Runnable submit = () -> join.findViewById(R.id.user_login_btn).performClick();
        submit.run();
        toast("이름을 입력 하세요");
        nameBox.setText("미나");
        pick(join.findViewById(R.id.user_gender), "성별");
        submit.run();
        toast("성별을 선택 하세요");
        pick(join.findViewById(R.id.user_gender), "남");
        submit.run();
        toast("나이를 선택 하세요");
        pick(join.findViewById(R.id.user_age), "30대");
        submit.run();
        toast("서비스 이용약관에 동의 하세요");
        join.findViewById(R.id.yk1).performClick();
        submit.run();
        toast("개인정보 취급방침에 동의 하세요");
        join.findViewById(R.id.yk2).performClick();
        submit.run();
        toast("위치정보 이용약관에 동의 하세요");
        join.findViewById(R.id.yk3).performClick();
        submit.run();
        toast("이름 중복!!");
        assertFalse(join.isFinishing());
        assertNull(store.user(app().myUserId));

        // An account under the device id with a new name makes the server report an existing
        // account, and that refusal closes the form.
        store.addUser(app().myUserId, name(), "남", "30대");
        nameBox.setText(name());
        submit.run();
        toast("중복가입유저!!");
        assertTrue(join.isFinishing());
    }

    /** J5: "예" in the consent dialog hands back RESULT_OK with the screen's intent; "아니오" leaves RESULT_CANCELED. */
    @Test
    public void consentsToPermissions() {
        JoinStartZeroActivity yes = Robolectric.buildActivity(JoinStartZeroActivity.class).setup().get();
        yes.findViewById(R.id.join_zero_yes_btn).performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("표시된 필수 접근 권한에 동의합니다", shadowOf(d).getMessage().toString());
        press(d, DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(yes).getResultCode());
        // The result intent is the screen's own starting intent, the same object.
        assertSame(yes.getIntent(), shadowOf(yes).getResultIntent());

        JoinStartZeroActivity no = Robolectric.buildActivity(JoinStartZeroActivity.class).setup().get();
        no.findViewById(R.id.join_zero_yes_btn).performClick();
        press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(no.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no).getResultCode());
    }

    /** J6: login with a typed ID: empty refused; unknown, N and X → login error; A → blocked, closed; Y → Home. */
    @Test
    public void logsInWithTypedId() {
        String base = app().myUserId + "-";
        // Four accounts are keyed by the device id plus a use_yn suffix. The id ending in "none"
        // is never added, so it stands for an unknown account.
        for (String s : new String[]{"N", "X", "A", "Y"}) store.addUser(base + s, name(), "남", "30대").use_yn = s;
        LoginActivity login = open(new Intent(app(), LoginActivity.class));
        EditText id = login.findViewById(R.id.start_user_id);
        login.findViewById(R.id.login_btn).performClick();
        toast("ID를 입력 하세요");
        for (String s : new String[]{"none", "N", "X"}) {
            id.setText(base + s);
            login.findViewById(R.id.login_btn).performClick();
            toast("계정을 확인 하세요(login error)");
        }
        assertFalse(login.isFinishing());
        id.setText(base + "A");
        login.findViewById(R.id.login_btn).performClick();
        toast("관리자에 의해 차단되었습니다");
        // A blocked login closes the login screen, unlike the login errors above.
        assertTrue(login.isFinishing());

        LoginActivity ok = open(new Intent(app(), LoginActivity.class));
        ((EditText) ok.findViewById(R.id.start_user_id)).setText(base + "Y");
        ok.findViewById(R.id.login_btn).performClick();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        assertEquals(base + "Y", app().myUserId);
        assertEquals(store.user(base + "Y").user_name, app().myUserName);
    }

    /** J7: an account blocked (X, or A by the operator) is told so and the app closes. */
    @Test
    public void blockedAccountIsTurnedAway() {
        for (String s : new String[]{"X", "A"}) {
            // Each round stores the same id, and isBlock is reset first so the check after the
            // launch shows that this round set it.
            store.addUser(app().myUserId, name(), "남", "30대").use_yn = s;
            app().isBlock = false;
            Activity main = launch();
            toast("관리자에 의해 차단되었습니다");
            assertTrue(main.isFinishing());
            assertTrue(app().isBlock);
        }
        // Neither blocked launch started any activity.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    /** J9: an account with connect_push Y announces its connection (sendPush.json) while signing in. */
    @Test
    public void announcesConnection() {
        store.addUser(app().myUserId, name(), "여", "20대").connect_push = "Y";
        launch();
        assertEquals(HomeActivity.class.getName(), next().getComponent().getClassName());
        // The server records in connectPushes every id that announced a connection, and the
        // announcement may arrive after Home has started, hence the wait.
        until(() -> store.connectPushes.contains(app().myUserId));
    }

    /** J10: the crash handler a profile screen installs sends an uncaught exception to ErrorViewActivity and exits with 10. */
    @Test
    public void crashShowsReport() {
        // The profile screen installs its own default handler, so the earlier one is saved here
        // and put back in finally, keeping it out of later tests.
        Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
        try {
            Robolectric.buildActivity(UserAllViewActivity.class,
                    new Intent(app(), UserAllViewActivity.class).putExtra("user_id", app().myUserId).putExtra("mode", "talk")).setup();
            Thread.UncaughtExceptionHandler h = Thread.getDefaultUncaughtExceptionHandler();
            // Calling the handler directly must end with exit status 10.
            assertEquals(Integer.valueOf(10), exitStatus(() -> h.uncaughtException(Thread.currentThread(), new IllegalStateException("boom"))));
            Intent it;
            // Other started intents are passed over until the ErrorViewActivity intent is found.
            do it = shadowOf(app()).getNextStartedActivity();
            while (!ErrorViewActivity.class.getName().equals(it.getComponent().getClassName()));
            assertTrue(it.getStringExtra("error").contains("IllegalStateException: boom"));
            ErrorViewActivity screen = open(it);
            // The report text is searched across every view under the decor view.
            assertTrue(texts(screen.getWindow().getDecorView()).contains("IllegalStateException: boom"));
            screen.findViewById(R.id.btn_text).performClick();
            assertTrue(screen.isFinishing());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(old);
        }
    }
}
