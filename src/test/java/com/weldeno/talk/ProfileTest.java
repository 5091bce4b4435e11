package com.weldeno.talk;

import static com.weldeno.talk.PhotoTest.*;
import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.weldeno.talk.fragment.MyProfileFragment;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.server.Store.User;
import com.weldeno.talk.view.MessageSendActivity;
import com.weldeno.talk.view.MyAllViewActivity;
import com.weldeno.talk.view.PhotoTalkAllViewActivity;
import com.weldeno.talk.view.UserAllViewActivity;

import java.lang.reflect.Field;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Profiles: my own (header, photo, nickname and age) and another member's (like, message, photos). */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    Store store;
    User me;

    @Before
    public void setUp() {
        store = boot(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_EXTERNAL_STORAGE);
        me = store.addUser(app().myUserId, "나" + app().myUserId.substring(0, 6), "남", "30대");
        me.memo = "반가워요";
    }

    private MyAllViewActivity mine() {
        MyAllViewActivity a = open(new Intent(app(), MyAllViewActivity.class));
        EditText name = a.findViewById(R.id.update_user_name);
        until(() -> name.getText().toString().equals(me.user_name) && ((TextView) a.findViewById(R.id.my_profile_text)).length() > 0);
        return a;
    }

    /** Picks item in the age drop-down as a user does. */
    private void save(MyAllViewActivity a, String name) {
        ((EditText) a.findViewById(R.id.update_user_name)).setText(name);
        a.findViewById(R.id.user_profile_save_btn).performClick();
    }

    /** J48: my header and the one tab "상세프로필"; a picked photo goes to updateUserPhoto.do and becomes the header photo. */
    @Test
    public void myProfileHeaderAndPhoto() throws Exception {
        MyAllViewActivity a = mine();
        assertEquals("프로필 수정", ((Toolbar) a.findViewById(R.id.my_all_view_toolbar)).getTitle().toString());
        assertEquals(me.user_name + ", 30대, 남", ((TextView) a.findViewById(R.id.my_profile_text)).getText().toString());
        assertEquals(View.VISIBLE, a.findViewById(R.id.profile_view_image_yn).getVisibility());
        assertEquals(String.valueOf(R.drawable.man), model(a.findViewById(R.id.my_all_view_profile_image)));
        TabLayout tabs = a.findViewById(R.id.my_all_view_tab_layout);
        assertEquals(1, tabs.getTabCount());
        assertEquals("상세프로필", tabs.getTabAt(0).getText().toString());
        assertTrue(a.getSupportFragmentManager().getFragments().get(0) instanceof MyProfileFragment);

        a.findViewById(R.id.profile_image_edit_btn).performClick();
        pickImage(1200, 900);
        until(() -> a.findViewById(R.id.profile_view_image_yn).getVisibility() == View.GONE);
        String file = me.user_img;
        assertArrayEquals(new int[]{400, 300}, size(store.files.get("upload/talk/" + me.user_id + "/" + file)));
        assertEquals("https://talk-server.example/upload/talk/" + me.user_id + "/thum/thum_" + file, model(a.findViewById(R.id.my_all_view_profile_image)));
    }

    /** J49: a new nickname and age are saved, the point toast shows, and the screen closes. */
    @Test
    public void editNicknameAndAge() {
        MyAllViewActivity a = mine();
        String name = "새" + me.user_id.substring(0, 6);
        pick(a.findViewById(R.id.update_user_age), "40대");
        save(a, name);
        until(a::isFinishing);
        assertEquals("포인트가 적립 되었습니다", ShadowToast.getTextOfLatestToast());
        assertEquals(name, me.user_name);
        assertEquals("40대", me.user_age);
        assertEquals("반가워요", me.memo);
        assertEquals(name, app().myUserName);
        assertEquals("40대", app().myUserAge);
    }

    /** J49 refusals: a taken nickname (server 0002) and the age placeholder "나이" (SLIP 10) are not saved. */
    @Test
    public void profileSaveRefusals() {
        User other = store.addUser("pf-" + UUID.randomUUID(), "남" + me.user_id.substring(0, 6), "여", "20대");
        String was = me.user_name;
        MyAllViewActivity a = mine();
        save(a, other.user_name);
        until(() -> "닉네임 중복!! 다른 닉네임을 입력 하세요.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(a.isFinishing());

        pick(a.findViewById(R.id.update_user_age), "나이");
        save(a, "새" + me.user_id.substring(0, 6));
        assertEquals("나이를 선택하세요", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertEquals(was, me.user_name);
        assertEquals("30대", me.user_age);
    }

    private User member(String sex, int posts) {
        String id = "pf-" + UUID.randomUUID();
        User u = store.addUser(id, "회원" + id.substring(3, 9), sex, "20대");
        for (int i = 1; i <= posts; i++) {
            store.addPhoto(id, "q" + i + ".jpg", jpeg(300, 300));
            store.addPost(id, "q" + i + ".jpg");
        }
        return u;
    }

    private UserAllViewActivity profile(User u) {
        UserAllViewActivity a = open(new Intent(app(), UserAllViewActivity.class).putExtra("user_id", u.user_id).putExtra("mode", "photo"));
        until(() -> a.getSupportActionBar().getTitle() != null && a.getSupportActionBar().getTitle().length() > 0);
        return a;
    }

    /** J50: another member's header, good count and tab; a message to the other sex opens MessageSendActivity, the same sex is refused. */
    @Test
    public void memberProfileAndMessage() {
        User u = member("여", 0);
        u.good_cnt = 7;
        app().myUserSex = "남";
        UserAllViewActivity a = profile(u);
        assertEquals(u.user_name + "님 의 프로필", a.getSupportActionBar().getTitle().toString());
        assertEquals(u.user_name + " 여 20대", ((TextView) a.findViewById(R.id.user_profile_text)).getText().toString());
        assertTrue(((TextView) a.findViewById(R.id.user_all_view_good)).getText().toString().endsWith(" 7"));
        assertEquals("포토", ((TabLayout) a.findViewById(R.id.user_all_view_tab_layout)).getTabAt(0).getText().toString());

        a.findViewById(R.id.user_message_btn).performClick();
        Intent it = next();
        assertEquals(MessageSendActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(u.user_id, it.getStringExtra("to_user_id"));
        assertEquals(u.user_name, it.getStringExtra("to_user_name"));

        app().myUserSex = "여";
        a.findViewById(R.id.user_message_btn).performClick();
        assertEquals("같은 성별은 대화가 불가능 합니다!!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());
        a.finish();
        assertEquals("out", shadowOf(a).getResultIntent().getStringExtra("result"));
    }

    /** J50: a profile closed before its reply comes takes no reply (another profile's reply shows it has come). */
    @Test
    public void closedProfileTakesNoReply() {
        User u = member("여", 0);
        Robolectric.buildActivity(UserAllViewActivity.class, new Intent(app(), UserAllViewActivity.class).putExtra("user_id", u.user_id)
                .putExtra("mode", "photo")).setup().pause().stop().destroy();
        profile(u);
    }

    /** J51: the first like counts, the second is refused. */
    @Test
    public void likeMemberOnce() {
        User u = member("여", 0);
        UserAllViewActivity a = profile(u);
        a.findViewById(R.id.user_good_btn).performClick();
        until(() -> "좋아요~~".equals(ShadowToast.getTextOfLatestToast()));
        a.findViewById(R.id.user_good_btn).performClick();
        until(() -> "좋아요는 1회만 가능합니다!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, u.good_cnt);
    }

    /** J52: the member's board photos fill the grid, newest first, and a tap opens the pager; none → user_photo_area_none. */
    @Test
    public void memberPhotos() {
        User u = member("여", 2);
        UserAllViewActivity a = profile(u);
        RecyclerView rv = a.findViewById(R.id.user_photo_rv);
        until(() -> rv.getAdapter().getItemCount() == 2);
        laidOut(rv);
        assertEquals("https://app-server.example/upload/talk/" + u.user_id + "/thum/thum_q2.jpg",
                model(rv.getChildAt(0).findViewById(R.id.photo_view_tv_imageView)));
        rv.getChildAt(0).findViewById(R.id.photo_view_tv_imageView).performClick();
        Intent it = next();
        assertEquals(PhotoTalkAllViewActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(u.user_id, it.getStringExtra("user_id"));
        assertEquals(u.user_name, it.getStringExtra("user_name"));
        assertEquals(String.valueOf(store.posts.get(store.posts.size() - 1).seq), it.getStringExtra("board_key"));
        assertEquals("Y", it.getStringExtra("view_yn"));

        UserAllViewActivity none = profile(member("남", 0));
        until(() -> none.findViewById(R.id.user_photo_area_none).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, none.findViewById(R.id.user_photo_area_view).getVisibility());
    }

    /** Issue 16 #21: a man's thumbnail that fails to load falls back to the man. */
    @Test
    public void memberPhotoFallback() {
        User u = member("남", 0);
        store.addPost(u.user_id, "gone.jpg");
        RecyclerView rv = profile(u).findViewById(R.id.user_photo_rv);
        until(() -> rv.getAdapter().getItemCount() == 1);
        android.widget.ImageView img = laidOut(rv).getChildAt(0).findViewById(R.id.photo_view_tv_imageView);
        until(() -> img.getDrawable() != null);
        assertEquals(color(app().getDrawable(R.drawable.man)), color(img.getDrawable()));
    }

    private static int color(android.graphics.drawable.Drawable d) {
        return ((android.graphics.drawable.GradientDrawable) d).getColor().getDefaultColor();
    }

    /** A pull-to-refresh: the spinner is set and the layout's listener runs, as the end of its animation does (Robolectric draws no frames). */
    static void pull(SwipeRefreshLayout s) throws Exception {
        s.setRefreshing(true);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(s)).onRefresh();
    }

    /** SLIP 8: a pull-to-refresh whose reload fails leaves an empty grid that scrolls without a crash. */
    @Test
    public void failedRefreshEmptiesGrid() throws Exception {
        User u = member("여", 30);
        UserAllViewActivity a = profile(u);
        RecyclerView rv = a.findViewById(R.id.user_photo_rv);
        until(() -> rv.getAdapter().getItemCount() == 30 && rv.getChildCount() > 0);
        store.users.remove(u.user_id);
        Dialog before = ShadowDialog.getLatestDialog();
        pull(a.findViewById(R.id.swipeRefreshUserPhoto));
        until(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
        rv.scrollBy(0, 2000);
        assertEquals(0, rv.getChildCount());
    }
}
