/*
 * Robolectric tests run the paging view models for nearby members, image posts, group rooms and
 * the photo board against the Store and TalkServer set up by boot. Each test seeds users and
 * posts, builds a view model through its factory from app() and a Dialog, and observes
 * talkPagedList on a bare FragmentActivity. The helpers share the one-slot cur array: the observer
 * puts each delivered PagedList there, watch waits for a first page, reloaded waits for a
 * different list after refresh(), and scrollTo keeps asking for rows at the end. Filters are
 * fields on app() set before refresh(), and the assertions show some of them rewritten before the
 * query.
 */
package com.weldeno.talk;

import static com.weldeno.talk.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.preference.PowerPreference;
import com.weldeno.talk.adapter.TopTalkAdapter;
import com.weldeno.talk.server.Store;
import com.weldeno.talk.server.TalkServer;
import com.weldeno.talk.view.MessageSendActivity;
import com.weldeno.talk.viewmodel.CamTalkViewModel;
import com.weldeno.talk.viewmodel.GroupTalkViewModel;
import com.weldeno.talk.viewmodel.PhotoTalkViewModel;
import com.weldeno.talk.viewmodel.TalkViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The paged lists (view model → data source factory → PageKeyedDataSource) against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class PagedListTest {
    Store store;
    /**
     * Lifecycle owner and view model store for the view models and observers.
     */
    FragmentActivity act;
    Dialog dialog;
    @SuppressWarnings("unchecked")
    final PagedList<HashMap>[] cur = new PagedList[1];

    @Before
    public void setUp() {
        store = boot();
        act = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog = new Dialog(act);
    }

    /** Observes the list as a screen would and waits for its first page. */
    private PagedList<HashMap> watch(LiveData<PagedList<HashMap>> live) {
        // Each new PagedList the LiveData delivers replaces cur[0], so later helpers see lists
        // built by refresh().
        live.observe(act, pl -> cur[0] = pl);
        // A list that stays empty never meets this wait.
        until(() -> cur[0] != null && cur[0].size() > 0);
        return cur[0];
    }

    /** After refresh(): waits for the new list's first page. */
    private PagedList<HashMap> reloaded(PagedList<HashMap> old) {
        // refresh() delivers a new PagedList instance, so identity with the old one tells a reload
        // from the stale list.
        until(() -> cur[0] != old && cur[0].size() > 0);
        return cur[0];
    }

    /** Scrolls to the end until the list holds n rows. */
    private PagedList<HashMap> scrollTo(int n) {
        until(() -> {
            // Touching the last index asks the list for its next page; the call is repeated
            // because each check may add only one page.
            cur[0].loadAround(cur[0].size() - 1);
            return cur[0].size() >= n;
        });
        return cur[0];
    }

    private static String s(HashMap row, String k) {
        // String.valueOf makes null into "null" and numbers into text, so values of any type
        // compare as strings.
        return String.valueOf(row.get(k));
    }

    /**
     * Adds a member in the 20s age group and sets the position.
     */
    private Store.User user(String id, String name, String sex, double lat, double lng) {
        Store.User u = store.addUser(id, name, sex, "20대");
        u.lat = lat;
        u.lng = lng;
        return u;
    }

    /** J74: nearby members by distance from the saved position, filtered by sex, 20 a page; refresh reloads with the new filter. */
    @Test
    public void nearbyTalkList() {
        List<String> women = new ArrayList<>(), all = new ArrayList<>();
        // Every sixth member is male (i = 6, 12, 18, 24, 30), leaving 25 women; latitude grows by
        // 0.001 with i, so distance order follows i.
        for (int i = 1; i <= 30; i++) {
            String id = app().myUserId + "-n" + i;
            user(id, "근처" + i, i % 6 == 0 ? "남" : "여", 35.4321 + 0.001 * i, 128.7654);
            all.add(id);
            if (i % 6 != 0) women.add(id);
        }
        // The app holds a different position from the saved preference; the checks below show the
        // saved one replaces it.
        app().myGpsYn = "Y";
        app().myLat = "100.000";
        app().myLng = "100.000";
        PowerPreference.getDefaultFile().putString("myLat", "35.4321");
        PowerPreference.getDefaultFile().putString("myLng", "128.7654");
        app().searchSex = "여";
        // An empty area comes back as the all-areas label, as checked below.
        app().searchArea = "";
        TalkViewModel vm = new ViewModelProvider(act, new TalkViewModel.TalkViewModelFactory(app(), dialog)).get(TalkViewModel.class);
        PagedList<HashMap> pl = watch(vm.talkPagedList);
        assertEquals(20, pl.size());
        for (int i = 0; i < 20; i++) assertEquals(women.get(i), s(pl.get(i), "user_id"));
        assertEquals("근처1", s(pl.get(0), "user_name"));
        // 0.001 degree of latitude is about 0.111 km, shown with one decimal as 0.1.
        assertEquals("0.1", s(pl.get(0), "km"));
        assertEquals("35.4321", app().myLat);
        assertEquals("전체", app().searchArea);

        // Loads the second page: women 21 to 25.
        pl = scrollTo(25);
        for (int i = 20; i < 25; i++) assertEquals(women.get(i), s(pl.get(i), "user_id"));

        // The all-sex label is cleared to "" before the query, as checked below.
        app().searchSex = "전체";
        vm.refresh();
        pl = reloaded(pl);
        assertEquals("", app().searchSex);
        // Without the sex filter the first page is the 20 nearest of all 30.
        for (int i = 0; i < 20; i++) assertEquals(all.get(i), s(pl.get(i), "user_id"));
    }

    /** J75: image posts, newest 20 (shuffled within the page), by imSearchSex; refresh reloads with the new filter. */
    @Test
    public void imageTalkList() {
        String her = app().myUserId + "-cam", him = app().myUserId + "-cam2";
        user(her, "사진녀", "여", 100, 100);
        user(him, "사진남", "남", 100, 100);
        // One male post and two female posts; the Store may already hold others.
        store.addPost(him, "c0.jpg");
        store.addPost(her, "c1.jpg");
        store.addPost(her, "c2.jpg");
        // Counts posts whose author exists and has use_yn "Y", since the first page is capped at
        // 20.
        long total = store.posts.stream().filter(p -> store.user(p.user_id) != null && "Y".equals(store.user(p.user_id).use_yn)).count();
        CamTalkViewModel vm = new ViewModelProvider(act, new CamTalkViewModel.CamTalkViewModelFactory(app(), dialog)).get(CamTalkViewModel.class);
        PagedList<HashMap> pl = watch(vm.talkPagedList);
        assertEquals(Math.min(20, total), pl.size());
        List<String> files = new ArrayList<>();
        // Rows are shuffled within the page, so only her rows are gathered and sorted; joining
        // file, name and sex also checks the author fields.
        for (HashMap r : pl) if (her.equals(r.get("user_id"))) files.add(s(r, "file_name") + s(r, "user_name") + s(r, "user_sex"));
        files.sort(null);
        assertEquals(List.of("c1.jpg사진녀여", "c2.jpg사진녀여"), files);

        // With the male filter, every row must be male and his post must be among them.
        app().imSearchSex = "남";
        vm.refresh();
        pl = reloaded(pl);
        boolean mine = false;
        for (HashMap r : pl) {
            assertEquals("남", s(r, "user_sex"));
            mine |= him.equals(r.get("user_id")) && "c0.jpg".equals(r.get("file_name"));
        }
        assertTrue(mine);
    }

    /** J75: while the server can't be reached the list says so, for its first page and for a later one. */
    @Test
    public void unreachableListSaysSo() throws Exception {
        String her = app().myUserId + "-cam";
        user(her, "사진녀", "여", 100, 100);
        // 25 posts exceed one page of 20, so a later page exists to fail.
        for (int i = 0; i < 25; i++) store.addPost(her, "u" + i + ".jpg");
        CamTalkViewModel vm = new ViewModelProvider(act, new CamTalkViewModel.CamTalkViewModelFactory(app(), dialog)).get(CamTalkViewModel.class);
        // Stopped before observing, so the first page load itself fails.
        TalkServer.stop();
        vm.talkPagedList.observe(act, pl -> cur[0] = pl);
        waitToast("오류!!");
        TalkServer.start();
        // A refresh with the server back gives a loaded list to page from.
        vm.refresh();
        PagedList<HashMap> pl = reloaded(cur[0]);
        TalkServer.stop();
        // Clears the earlier error toast so only a new one can satisfy the wait.
        ShadowToast.reset();
        // Asking for the next page while stopped must raise the same error toast.
        pl.loadAround(pl.size() - 1);
        waitToast("오류!!");
        TalkServer.start();
    }

    private HashMap room(List<HashMap> rows, String code) {
        for (HashMap r : rows) if (code.equals(r.get("talk_code"))) return r;
        // A missing room fails the test with its code.
        throw new AssertionError("no room " + code);
    }

    /** J76: every room, with my membership flag and the active member count; refresh shows a new membership. */
    @Test
    public void groupRoomList() {
        String lounge = "PEONG_20241201181253_15", vip = "PEONG_20241201181502_7";
        // Only the lounge has the current user as a member at first.
        store.join(lounge, app().myUserId, "user");
        GroupTalkViewModel vm = new ViewModelProvider(act, new GroupTalkViewModel.GroupTalkViewModelFactory(app(), dialog)).get(GroupTalkViewModel.class);
        watch(vm.talkPagedList);
        // Scrolls until every group is loaded, so any room can be looked up.
        PagedList<HashMap> pl = scrollTo(store.groups.size());
        assertEquals(store.groups.size(), pl.size());
        HashMap r = room(pl, lounge);
        // Membership comes back as the strings "1" and "0".
        assertEquals("1", s(r, "in_member_yn"));
        assertEquals("원피트 라운지", s(r, "title"));
        assertEquals("미나", s(r, "user_name"));
        // Only members with use_yn "Y" count as active.
        long active = store.members.stream().filter(m -> m.talk_code.equals(lounge) && "Y".equals(m.use_yn)).count();
        assertEquals(String.valueOf(active), s(r, "in_member_cnt"));
        assertEquals("0", s(room(pl, vip), "in_member_yn"));

        // After joining the second room, a refresh must show its flag as "1".
        store.join(vip, app().myUserId, "user");
        vm.refresh();
        reloaded(pl);
        assertEquals("1", s(room(scrollTo(store.groups.size()), vip), "in_member_yn"));
    }

    /** J77: the photo board, 15 a page: all newest first, by sex, popular first, then mine ("MY"), which ends after the last row. */
    @Test
    public void photoBoardList() {
        Store.User me = store.addUser(app().myUserId, "포토나", "여", "20대");
        // Sixteen posts by the current user; his single post is added afterwards.
        for (int i = 0; i < 16; i++) store.addPost(me.user_id, "p" + i + ".jpg");
        String him = app().myUserId + "-b";
        user(him, "포토남", "남", 100, 100);
        store.addPost(him, "b.jpg");
        PhotoTalkViewModel vm = ViewModelProviders.of(act, new PhotoTalkViewModel.PhotoTalkViewModelFactory(app(), dialog)).get(PhotoTalkViewModel.class);
        PagedList<HashMap> pl = watch(vm.talkPagedList);
        assertEquals(15, pl.size());
        // His post is newest, so it leads; rows 1 to 14 then hold p15 down to p2 (i = 1 gives p15,
        // i = 14 gives p2).
        assertEquals("b.jpg", s(pl.get(0), "file_name"));
        for (int i = 1; i < 15; i++) assertEquals("p" + (16 - i) + ".jpg", s(pl.get(i), "file_name"));
        assertEquals("포토나", s(pl.get(1), "user_name"));
        // A second page of 15 brings p1 and p0.
        pl = scrollTo(17);
        assertEquals("p1.jpg", s(pl.get(15), "file_name"));
        assertEquals("p0.jpg", s(pl.get(16), "file_name"));

        app().photoSearchSex = "남";
        vm.refresh();
        pl = reloaded(pl);
        assertEquals("b.jpg", s(pl.get(0), "file_name"));
        for (HashMap r : pl) assertEquals("남", s(r, "user_sex"));

        app().photoSearchSex = "";
        // Popular order with a large good_cnt on the current user puts p15 first.
        app().photoSearchOrder = "인기";
        me.good_cnt = 1_000_000;
        vm.refresh();
        pl = reloaded(pl);
        assertEquals("p15.jpg", s(pl.get(0), "file_name"));
        assertEquals("1000000", s(pl.get(0), "good_cnt"));

        // MY mode returns only the user's 16 posts: a full page of 15, then a page of one.
        app().photoSearchMode = "MY";
        vm.refresh();
        pl = reloaded(pl);
        pl = scrollTo(16);
        // Exactly 16 after scrolling means no rows exist past the last post.
        assertEquals(16, pl.size());
        for (HashMap r : pl) assertEquals(me.user_id, s(r, "user_id"));
    }

    /** J78: member rows from the nearby list of one area; a row shows name, sex, age and distance ("?" when unknown), a tap opens the message form. */
    @Test
    public void topTalkRows() {
        String near = app().myUserId + "-t1", far = app().myUserId + "-t2";
        // The area name is set to the user id so that, with searchArea set to it, only these two
        // members are listed.
        user(near, "가까운", "여", 36.001, 127.0).locale_name = app().myUserId;
        user(far, "먼", "남", 100, 100).locale_name = app().myUserId;
        app().searchArea = app().myUserId;
        app().myLat = "36.0";
        app().myLng = "127.0";
        TalkViewModel vm = new ViewModelProvider(act, new TalkViewModel.TalkViewModelFactory(app(), dialog)).get(TalkViewModel.class);
        PagedList<HashMap> pl = watch(vm.talkPagedList);
        assertEquals(2, pl.size());
        ArrayList<HashMap> rows = new ArrayList<>(pl);
        // Sorting by user_id puts the near member (-t1) in row 0.
        rows.sort((a, b) -> s(a, "user_id").compareTo(s(b, "user_id")));
        RecyclerView rv = new RecyclerView(act);
        rv.setLayoutManager(new LinearLayoutManager(act));
        rv.setAdapter(new TopTalkAdapter(act, rows));
        act.setContentView(rv);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        // The near member is 0.001 degree of latitude away, shown as 0.1km.
        assertEquals("가까운, 여, 20대, 0.1km", ((TextView) rv.getChildAt(0).findViewById(R.id.talk_content)).getText().toString().trim());
        // The far member's distance shows as "?".
        assertEquals("먼, 남, 20대, ?km", ((TextView) rv.getChildAt(1).findViewById(R.id.talk_content)).getText().toString().trim());

        rv.getChildAt(0).performClick();
        Intent it = shadowOf(act).getNextStartedActivity();
        assertEquals(MessageSendActivity.class.getName(), it.getComponent().getClassName());
        assertEquals(near, it.getStringExtra("to_user_id"));
        assertEquals("가까운", it.getStringExtra("to_user_name"));
        // The point value reaches the message form as the string "0".
        assertEquals("0", it.getStringExtra("user_bbs_point"));
    }
}
