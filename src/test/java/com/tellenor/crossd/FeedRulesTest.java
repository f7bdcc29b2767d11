/*
 * Robolectric tests that drive the app's screens against the API server started by JobTestBase,
 * checking the rules the feed, detail and publish jobs keep. Set-up such as users, shares and
 * follows goes straight to the server through call and newShare, while the checks read the app's
 * views, toasts and started intents. The FeedJobsTest helpers open the home feed pages, pull to
 * refresh, and hold back or release an answer, so a test can choose when a page arrives relative
 * to a pull.
 */
package com.tellenor.crossd;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.ImageItem;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.activity.PhotoListForAddActivity;
import com.tellenor.crossd.views.activity.PublishActivity;
import com.tellenor.crossd.views.activity.ShareActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static com.tellenor.crossd.FeedJobsTest.album;
import static com.tellenor.crossd.FeedJobsTest.answeredNotDelivered;
import static com.tellenor.crossd.FeedJobsTest.await;
import static com.tellenor.crossd.FeedJobsTest.detail;
import static com.tellenor.crossd.FeedJobsTest.feed;
import static com.tellenor.crossd.FeedJobsTest.pull;
import static com.tellenor.crossd.FeedJobsTest.rows;
import static com.tellenor.crossd.FeedJobsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the feed, detail and publish jobs rest on. */
public class FeedRulesTest extends JobTestBase {

    @Test
    public void backLeavesOnlyWhenPressedTwiceWithinTwoSeconds() throws Exception {
        logIn("back");
        MainActivity main = FeedJobsTest.main();
        // Only a key-down back event is dispatched, so each dispatch counts as one press.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出Crossd", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // a second press within the window would end the process (System.exit), so only a late one
        Thread.sleep(2100);
        // The toasts are cleared, so the matching text below can only come from the late press,
        // which starts a new two-second window instead of exiting.
        ShadowToast.reset();
        main.dispatchKeyEvent(back);
        assertEquals("再按一次退出Crossd", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }

    @Test
    public void feedPagesFromPageNoDropAPageAskedForBeforeAPullAndAnEmptyPageOneEmptiesThem() throws Exception {
        User author = newUser("pager");
        // The first share published is the oldest and the last is the newest, 51 in all. Page one
        // holds 50, so the oldest shows up only after a second page.
        int oldest = newShare(author, "oldest", "a.jpg"), newest = 0;
        for (int i = 0; i < 50; i++) {
            newest = newShare(author, "share " + i, "a.jpg");
        }
        User me = logIn("reader");
        MainActivity main = FeedJobsTest.main();
        ListView list = feed(main, 1);
        View empty = FeedJobsTest.page(main, 1).getView().findViewById(R.id.empty_view);
        // Before the follow the reader's feed is empty, so the first load ends with the empty view
        // shown.
        waitFor(() -> empty.getVisibility() == View.VISIBLE);

        // The follow goes straight to the server, so only the next pull shows the author's shares.
        call("POST", "/friendship/follow", "slave_id", me.id, "master_id", author.id);
        pull(list);
        assertEquals(50, rows(list).getCount());
        assertEquals(View.GONE, empty.getVisibility());
        // a pull while page 2 is on its way: the late page 2 is dropped, page 1 shows alone
        answeredNotDelivered(toTheEnd(main, 1));
        pull(list);
        assertEquals(50, rows(list).getCount());
        assertEquals(newest, ((Share) rows(list).getItem(0)).id);
        // The held page 2 is now delivered on a fresh scroll to the end: 50 rows plus the one
        // oldest share make 51, with the oldest at index 50.
        await(toTheEnd(main, 1));
        assertEquals(51, rows(list).getCount());
        assertEquals(oldest, ((Share) rows(list).getItem(50)).id);
        // Scrolling to the end once more leaves 51 rows, so no row is added twice.
        await(toTheEnd(main, 1));
        assertEquals(51, rows(list).getCount());

        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        ListView near = feed(main, 2);
        // The second pager page loads its own first page of 50 before the same late-page rule is
        // checked there.
        waitFor(() -> rows(near).getCount() == 50);
        answeredNotDelivered(toTheEnd(main, 2));
        pull(near);
        assertEquals(50, rows(near).getCount());

        // After the unfollow, page one comes back empty, which must clear the rows and bring back
        // the empty view.
        call("POST", "/friendship/unfollow", "slave_id", me.id, "master_id", author.id);
        pull(list);
        assertEquals(0, rows(list).getCount());
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** Scrolls the home feed on the given page to its end and lets it stop there. */
    private static Runnable toTheEnd(MainActivity main, int page) {
        // The page object itself is the list's scroll listener, so the test calls it directly.
        AbsListView.OnScrollListener scroll = (AbsListView.OnScrollListener) FeedJobsTest.page(main, page);
        ListView list = feed(main, page);
        return () -> {
            // The first visible row is 44 and 6 rows are visible, so the window ends at row 50.
            // The total is read when the runnable runs, not when it is built.
            scroll.onScroll(list, 44, 6, rows(list).getCount());
            // The idle state follows the scroll, as when a real fling stops at the end.
            scroll.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        };
    }

    @Test
    public void aFailedLocationFixLeavesThePositionAlone() {
        User me = logIn("nofix");
        FeedJobsTest.main();
        // Idling the looper runs whatever the activity posted. No fix arrives, so the user's
        // coordinates must match exactly, with a delta of 0.
        ShadowLooper.idleMainLooper();
        assertEquals(me.latitude, MyApplication.getCurrentUser().latitude, 0);
        assertEquals(me.longitude, MyApplication.getCurrentUser().longitude, 0);
    }

    @Test
    public void aCameraShotSurvivesThePhotoListBeingRecreated() throws Exception {
        logIn("recreated");
        // External storage is reported as mounted, so the camera path gets a place to write to.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<PhotoListActivity> controller = Robolectric.buildActivity(PhotoListActivity.class).setup();
        ((AbsListView) controller.get().findViewById(R.id.grid_view)).performItemClick(null, 0, 0);
        Intent camera = shadowOf(controller.get()).getNextStartedActivity();
        PhotoListActivity photos = controller.recreate().get();
        takePhoto(photos, camera);
        assertEquals(2, ((AbsListView) photos.findViewById(R.id.grid_view)).getAdapter().getCount());
    }

    @Test
    public void photoListsHoldAtMostNinePictures() throws Exception {
        logIn("nine");
        // Ten pictures are more than the limit allows, so the tenth tap is refused.
        album(10);
        PhotoListActivity photos = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        AbsListView grid = (AbsListView) photos.findViewById(R.id.grid_view);
        for (int i = 1; i <= 10; i++) {
            grid.performItemClick(null, i, i);
        }
        assertEquals("最多只能选择9张图片哦！", ShadowToast.getTextOfLatestToast());
        // At the limit, tapping position 0 starts no camera.
        grid.performItemClick(null, 0, 0);
        assertNull(shadowOf(photos).getNextStartedActivity());
        // Tapping position 9 again takes a chosen picture away, so publish shows eight pictures
        // and a ninth tile whose tap opens the add screen.
        grid.performItemClick(null, 9, 9);
        click(photos, R.id.right_action);
        PublishActivity publish = follow(photos, PublishActivity.class);
        AbsListView chosen = (AbsListView) publish.findViewById(R.id.grid_view);
        assertEquals(9, chosen.getAdapter().getCount());

        chosen.performItemClick(null, 8, 8);
        // The add screen gets a parcelled copy, as on a device, so it cannot change publish's list
        // in place.
        Intent sent = copy(shadowOf(publish).getNextStartedActivity());
        PhotoListForAddActivity add = Robolectric.buildActivity(PhotoListForAddActivity.class, sent).setup().get();
        AbsListView more = (AbsListView) add.findViewById(R.id.grid_view);
        ShadowToast.reset();
        more.performItemClick(null, 9, 9);
        more.performItemClick(null, 10, 10);
        assertEquals("最多只能选择9张图片哦！", ShadowToast.getTextOfLatestToast());
        click(add, R.id.right_action);
        // The result goes back tied to the intent publish sent. After it, there are still nine
        // items and the ninth is a picture, not the action tile.
        shadowOf(publish).receiveResult(sent, Activity.RESULT_OK, copy(shadowOf(add).getResultIntent()));
        assertEquals(9, chosen.getAdapter().getCount());
        assertFalse(((ImageItem) chosen.getAdapter().getItem(8)).isActionPic);
    }

    /** As Android hands an intent to another screen: a parcelled copy, so the screens share no lists. */
    private static Intent copy(Intent intent) {
        Parcel parcel = Parcel.obtain();
        // Flags are 0, so the intent is written with no special parcel handling.
        intent.writeToParcel(parcel, 0);
        // The position is rewound to 0, or the read would start after the written data.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        // Recycling returns the parcel to Android's pool, which is safe once the copy has been
        // read.
        parcel.recycle();
        return copy;
    }

    @Test
    public void publishWantsWordsAndAPicture() {
        User me = logIn("checks");
        PhotoListActivity photos = Robolectric.buildActivity(PhotoListActivity.class).setup().get();
        click(photos, R.id.right_action);
        PublishActivity publish = follow(photos, PublishActivity.class);
        // Two spaces count as saying nothing, so blank text is refused before the picture check.
        setText(publish, R.id.publish_content, "  ");
        click(publish, R.id.right_action);
        assertEquals("总要说点儿什么吧！", ShadowToast.getTextOfLatestToast());
        setText(publish, R.id.publish_content, "words");
        click(publish, R.id.right_action);
        assertEquals("说好的玉照呢？", ShadowToast.getTextOfLatestToast());
        assertFalse(publish.isFinishing());
        // Neither refused attempt reached the server, so the user has no shares: an empty JSON
        // array.
        assertEquals("[]", call("GET", "/share/list/user", "user_id", me.id));
    }

    @Test
    public void theServerRefusesADoublePraise() throws Exception {
        int id = newShare(newUser("liked"), "once", "a.jpg");
        logIn("twice");
        Intent open = new Intent().putExtra("shareId", id);
        ShareActivity first = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        ShareActivity second = Robolectric.buildActivity(ShareActivity.class, open).setup().get();
        // Both screens must have loaded the share before either taps, so both start from the same
        // unpraised state.
        waitFor(() -> second.findViewById(R.id.main_container).getVisibility() == View.VISIBLE
                && first.findViewById(R.id.main_container).getVisibility() == View.VISIBLE);
        tap(first.findViewById(R.id.action_praise));
        tap(second.findViewById(R.id.action_praise));
        // The second tap is refused by the server, which shows as the error toast. The count
        // staying at 1 proves the praise was stored once.
        assertEquals("糟糕，系统好像有问题了", ShadowToast.getTextOfLatestToast());
        assertEquals(1, detail(id).praiseCount);
    }
}
