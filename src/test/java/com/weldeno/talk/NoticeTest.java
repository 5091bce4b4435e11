/*
 * Robolectric tests drive the notice tab, the notice reading dialog, the push popup and the Q&A
 * screen against the Store that setUp gets from boot. Each test seeds or reads the Store's lists
 * directly, launches a screen, waits on a condition with until, and then compares the text
 * gathered by texts, a toast, or the intent a tap starts. noticeTab and findText are shared
 * helpers: one opens Home on its notice tab with a measured list, the other searches the visible
 * view tree for an exact text. Some tests change the Store after the screen has loaded to check
 * that a later load picks the change up.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.weldeno.talk.fragment.NoticeFragment;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.view.HomeActivity;
import com.weldeno.talk.view.NoticePushPopupActivity;
import com.weldeno.talk.view.NoticeViewActivity;
import com.weldeno.talk.view.QnAActivity;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Notices (list, reading, push popup) and the Q&A board. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest {
    /**
     * Tests edit its notices and qnas lists in place, and the screens' loads read those edits.
     */
    Store store;

    @Before
    public void setUp() {
        // boot is given the notification permission.
        store = boot(Manifest.permission.POST_NOTIFICATIONS);
        // Gives the current user id a matching user row in the Store.
        store.addUser(app().myUserId, "공지", "여", "20대");
    }

    /** Home's notice tab (tab 3), its list measured for a phone screen. */
    private static RecyclerView noticeTab() {
        // setup() runs create, start and resume, so the tab bar exists before it is clicked.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, new Intent(app(), HomeActivity.class)).setup().get();
        home.findViewById(R.id.tab_notice).performClick();
        // The fragment change is not awaited by the click, so the list is looked up only once the
        // nav host holds a NoticeFragment.
        until(() -> home.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment) instanceof NoticeFragment);
        RecyclerView rv = home.findViewById(R.id.notice_rv);
        // An exact 1080x1920 measure gives the list a size; the caller still has to call layout
        // before rows exist as child views.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        return rv;
    }

    /** J61: the notice tab lists the notices, newest first; a row opens that notice. */
    @Test
    public void noticeList() {
        // Row 0 is checked below, so with newest-first order this notice needs the latest reg_date
        // in the Store.
        Store.Notice n = new Store.Notice();
        n.seq = store.next();
        n.title = "새 공지";
        n.reg_date = LocalDateTime.of(2099, 1, 2, 3, 4, 5);
        store.notices.add(n);
        RecyclerView rv = noticeTab();
        // Matching the Store's count shows the whole list has arrived, not just part of it.
        until(() -> rv.getAdapter().getItemCount() == store.notices.size());
        rv.layout(0, 0, 1080, 1920);
        // Row text is the title, then the author label and reg_date in yyyy-MM-dd HH:mm:ss form.
        assertEquals("새 공지\n관리자,2099-01-02 03:04:05\n", texts(rv.getChildAt(0)));
        while (org.robolectric.Shadows.shadowOf(app()).getNextStartedActivity() != null) ;
        // The loop above drains intents already started, so next() returns the one started by this
        // click.
        rv.getChildAt(0).performClick();
        Intent it = next();
        assertEquals(NoticeViewActivity.class.getName(), it.getComponent().getClassName());
        // The seq goes across as a String extra, not an int.
        assertEquals(String.valueOf(n.seq), it.getStringExtra("seq"));
    }

    /** J61: with no notices the tab says so. */
    @Test
    public void noNotices() {
        store.notices.clear();
        RecyclerView rv = noticeTab();
        // The empty case is reported by a toast, and the adapter stays at zero rows.
        until(() -> "공지사항이 없습니다!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, rv.getAdapter().getItemCount());
    }

    /** J62: a notice opens in a dialog, its read count goes up, and closing ends the screen. */
    @Test
    public void readNotice() {
        Store.Notice n = store.notices.get(0);
        // Kept so the check below proves one open adds exactly one read.
        int seen = n.view_cnt;
        NoticeViewActivity view = open(new Intent(app(), NoticeViewActivity.class).putExtra("seq", String.valueOf(n.seq)));
        // The dialog can appear before the notice is filled in, so the wait also requires the
        // title inside it.
        until(() -> ShadowDialog.getLatestDialog() != null && findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), n.title) != null);
        Dialog d = ShadowDialog.getLatestDialog();
        String shown = texts(d.getWindow().getDecorView());
        // Visible texts in order: title, registration time, memo, and the cancel button.
        assertEquals(n.title + "\n2024-12-01 10:00:00\n" + n.memo + "\n취소\n", shown);
        assertEquals(seen + 1, n.view_cnt);
        // Cancel both dismisses the dialog and finishes the activity.
        findText(d.getWindow().getDecorView(), "취소").performClick();
        assertFalse(d.isShowing());
        assertTrue(view.isFinishing());
    }

    /** The visible view showing text. */
    private static View findText(View v, String text) {
        // A hidden view is skipped together with all its children, so text in hidden subtrees
        // never matches.
        if (v.getVisibility() != View.VISIBLE) return null;
        // The whole text must match; the first hit in depth-first order is returned.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** J63: the push popup shows the title and the HTML memo, its picture fetched and fitted to the popup. */
    @Test
    public void pushNoticePopup() {
        // The memo is HTML holding one paragraph and one img tag.
        Intent it = new Intent(app(), NoticePushPopupActivity.class).putExtra("title", "점검 공지").putExtra("mode", "MANAGER_NOTI")
                .putExtra("memo", "<p>오늘 점검합니다.</p><img src=\"https://talk.example/upload/popup/popup_1.png\">");
        ActivityController<NoticePushPopupActivity> c = Robolectric.buildActivity(NoticePushPopupActivity.class, it).setup();
        NoticePushPopupActivity popup = c.get();
        // Robolectric does not deliver window focus by itself, so the event a shown window would
        // get is sent here.
        c.windowFocusChanged(true);
        TextView memo = popup.findViewById(R.id.popup_notice_memo);
        View box = popup.findViewById(R.id.popup_notice_view);
        assertEquals("점검 공지", ((TextView) popup.findViewById(R.id.popup_notice_title)).getText().toString());
        assertTrue(memo.getText().toString().startsWith("오늘 점검합니다."));
        // The HTML memo becomes a Spanned whose single img turns into one ImageSpan.
        ImageSpan[] img = ((Spanned) memo.getText()).getSpans(0, memo.getText().length(), ImageSpan.class);
        assertEquals(1, img.length);
        // The picture arrives asynchronously; until then the drawable's bounds are zero wide.
        until(() -> img[0].getDrawable().getBounds().width() > 0);
        android.graphics.Rect r = img[0].getDrawable().getBounds();
        // the server's picture is 300 px square: it is scaled to fit the popup, keeping its shape
        assertTrue(r + " in " + box.getWidth() + "x" + box.getHeight(), r.width() <= box.getWidth() && r.height() <= box.getHeight() && r.width() < 300);
        // With a square source, equal sides show the aspect ratio was kept.
        assertEquals(r.width(), r.height());
        // The no button finishes the popup.
        popup.findViewById(R.id.popup_no_button).performClick();
        assertTrue(popup.isFinishing());
    }

    /** J64: Q&A lists my questions with the answers, sends a new one and reloads, without repeating rows on return. */
    @Test
    public void questionsAndAnswers() {
        // An answered question owned by the current user.
        Store.Qna q = new Store.Qna();
        q.seq = store.next();
        q.user_id = app().myUserId;
        q.question = "환급은 언제?";
        q.answer = "3일 안에 입금됩니다.";
        store.qnas.add(q);
        ActivityController<QnAActivity> c = Robolectric.buildActivity(QnAActivity.class, new Intent(app(), QnAActivity.class)).setup();
        QnAActivity qna = c.get();
        ListView list = qna.getListView();
        // A count of one means only the question added above is listed.
        until(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row), texts(row).startsWith("환급은 언제?\n"));
        assertTrue(texts(row), texts(row).contains("관리자\n3일 안에 입금됩니다.\n"));

        // An empty message only raises a toast; the list stays at one row.
        qna.findViewById(R.id.qna_send_btn).performClick();
        assertEquals("메세지를 입력 하세요!!", ShadowToast.getTextOfLatestToast());
        ((EditText) qna.findViewById(R.id.qna_message_txt)).setText("별 환급 문의");
        // After a send the list reloads, so two rows are awaited.
        qna.findViewById(R.id.qna_send_btn).performClick();
        until(() -> list.getAdapter().getCount() == 2);
        assertEquals("별 환급 문의", store.qnas.get(store.qnas.size() - 1).question);
        // Row 0 is the new, unanswered question, so the list runs newest first and an empty answer
        // is hidden.
        View mine = list.getAdapter().getView(0, null, list);
        assertEquals(View.GONE, mine.findViewById(R.id.qna_answer).getVisibility());

        // Answering in the Store and then pausing and resuming makes the screen reload.
        store.qnas.get(store.qnas.size() - 1).answer = "확인했습니다.";
        c.pause().resume();
        until(() -> texts(list.getAdapter().getView(0, null, list)).contains("확인했습니다."));
        // Still two rows after resume, so the reload replaces the rows instead of appending them.
        assertEquals(2, list.getAdapter().getCount());
    }
}
