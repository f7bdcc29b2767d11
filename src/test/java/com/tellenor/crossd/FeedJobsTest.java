/*
 * Robolectric tests for the main screen and feeds: tabs and badges, the three home feeds, share
 * detail with praise, follow and sharing, commenting and replying, and publishing from the album
 * or camera. Each test sets up data with direct server calls, then builds and drives the real
 * activities, checking results both on screen and on the server. Answers arrive asynchronously
 * through Volley, so await watches Volley's private set of in-flight requests and waits until the
 * ones an action started are gone. List rows are read through rows, which strips header adapters.
 */
package com.tellenor.crossd;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.lzy.ninegrid.preview.ImagePreviewActivity;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Comment;
import com.tellenor.crossd.entity.ImageItem;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.Topic;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.activity.PraiseActivity;
import com.tellenor.crossd.views.activity.PublishActivity;
import com.tellenor.crossd.views.activity.ShareActivity;
import com.tellenor.crossd.views.activity.ShareCommentActivity;
import com.tellenor.crossd.views.activity.TopicActivity;
import com.tellenor.crossd.views.activity.UserActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.rong.imkit.RongIM;
import us.pinguo.edit.sdk.PGEditActivity;
import us.pinguo.edit.sdk.base.PGEditSDK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 6-10: main screen, home feeds, share detail, comment and reply, publish. */
public class FeedJobsTest extends JobTestBase {
    /**
     * Uses the same naming policy as the app's parsing, so a key like praise_count fills a field
     * like praiseCount.
     */
    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

    /**
     * Reads a share's current state straight from the server, apart from what the screen shows.
     */
    static Share detail(int shareId) {
        return GSON.fromJson(call("GET", "/share/detail", "id", shareId), Share.class);
    }

    static MainActivity main() {
        // setup() runs create, start and resume, so the returned activity is resumed.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Pictures put in the media store as the gallery would (the last one newest), each a small JPEG. */
    static void album(int count) throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        for (int i = 0; i < count; i++) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, "p" + i + ".jpg");
            values.put(MediaStore.Images.Media.DATE_ADDED, i);
            // The media store picks the file path; reading back its DATA column tells where to
            // write the picture.
            Cursor c = resolver.query(resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values),
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File file = new File(c.getString(0));
            c.close();
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                // An 8 by 6 bitmap keeps each file tiny but still a decodable JPEG.
                Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** Runs the action and waits until Volley has delivered the answers to the requests it made. */
    static void await(Runnable action) throws Exception {
        // This is Volley's set of requests taken but not finished; a request leaves it only after
        // its answer has been delivered on the main thread.
        Set<?> pending = pending();
        Set<Request<?>> made = made(pending, action);
        waitFor(() -> {
            synchronized (pending) {
                // Read under the set's own lock, which the queue also takes when it adds or
                // removes a request.
                return Collections.disjoint(pending, made);
            }
        });
    }

    /** Runs the action and waits until the server has answered the requests it made, their answers still queued on the main thread. */
    static void answeredNotDelivered(Runnable action) throws Exception {
        Set<Request<?>> made = made(pending(), action);
        // Gives up after 15 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        // hasHadResponseDelivered turns true on the network thread just before the answer is
        // posted, so the answer is still waiting on the main thread when this returns.
        while (!made.stream().allMatch(Request::hasHadResponseDelivered)) {
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private static Set<?> pending() throws Exception {
        // Reflection on the private field mCurrentRequests returns the live set itself, so later
        // polls see it change.
        Field current = RequestQueue.class.getDeclaredField("mCurrentRequests");
        current.setAccessible(true);
        return (Set<?>) current.get(requestQueue());
    }

    @SuppressWarnings("unchecked")
    private static Set<Request<?>> made(Set<?> pending, Runnable action) {
        // made is the difference of two snapshots taken around the action: the requests it added
        // that are still in flight afterwards.
        Set<Object> before = new HashSet<Object>(), made = new HashSet<Object>();
        synchronized (pending) {
            before.addAll(pending);
        }
        action.run();
        synchronized (pending) {
            made.addAll(pending);
        }
        // A request that starts and finishes during action.run is in neither snapshot, so nothing
        // waits for it.
        made.removeAll(before);
        // The cast goes through Set<?> because Set<Object> cannot be cast to Set<Request<?>>
        // directly.
        return (Set<Request<?>>) (Set<?>) made;
    }

    static void tap(View view) throws Exception {
        // Waits for every request the click started, such as a like, before the test checks the
        // server.
        await(view::performClick);
    }

    /**
     * What a pull on the feed ends in: the frame's refresh handler, asked first whether the list is at its
     * top (the frame's own scroll animation reposts itself without end on Robolectric's paused looper).
     */
    static void pull(ListView list) throws Exception {
        PtrFrameLayout frame = (PtrFrameLayout) list.getParent();
        PtrHandler h = refreshHandler(frame);
        // Fails if the handler says the list is not at its top, since a real pull would then not
        // refresh.
        assertTrue(h.checkCanDoRefresh(frame, list, frame.getHeaderView()));
        await(() -> h.onRefreshBegin(frame));
    }

    /** The screen's own refresh handler of the pull-to-refresh frame. */
    static PtrHandler refreshHandler(PtrFrameLayout frame) throws Exception {
        // Read by reflection from the frame's private mPtrHandler field.
        Field handler = PtrFrameLayout.class.getDeclaredField("mPtrHandler");
        handler.setAccessible(true);
        return (PtrHandler) handler.get(frame);
    }

    /** The home tab's feed fragment on the given page (0 latest, 1 following, 2 nearby). */
    static Fragment page(MainActivity main, int page) {
        Fragment home = main.getSupportFragmentManager().findFragmentByTag(main.getString(R.string.home_tab));
        // FragmentPagerAdapter tags each page fragment "android:switcher:<pager id>:<position>",
        // which this lookup rebuilds.
        return home.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + page);
    }

    static ListView feed(MainActivity main, int page) {
        return (ListView) page(main, page).getView().findViewById(R.id.list_view);
    }

    static ListView comments(ShareActivity share) {
        return (ListView) share.findViewById(R.id.list_view);
    }

    static Adapter rows(ListView list) {
        Adapter a = list.getAdapter();
        // Unwraps the adapter ListView adds for headers or footers, so counts and items cover data
        // rows only, for example the share screen's comments without its header.
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    @Test
    public void mainScreen() throws Exception {
        User me = logIn("main6");
        // The RongIM listener field is cleared so the later wait can tell when the main screen
        // registers its own.
        Field unread = RongIM.class.getDeclaredField("unreadListener");
        unread.setAccessible(true);
        unread.set(RongIM.getInstance(), null);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.25);
        fix.setLongitude(121.5);
        // A GPS fix at 31.25, 121.5 that the main screen should report to the server.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);

        MainActivity main = main();
        FragmentTabHost tabs = (FragmentTabHost) main.findViewById(android.R.id.tabhost);
        // The tab host holds five tabs.
        assertEquals(5, tabs.getTabWidget().getTabCount());
        // Polls the server until the user's stored position equals the fix.
        waitFor(() -> call("GET", "/user/detail", "id", me.id).contains("\"latitude\":31.25,\"longitude\":121.5"));
        assertEquals(31.25, MyApplication.getCurrentUser().latitude, 0);

        waitFor(() -> unread.get(RongIM.getInstance()) != null);
        ((RongIM.OnReceiveUnreadCountChangedListener) unread.get(RongIM.getInstance())).onMessageIncreased(3);
        // Three new unread messages must show as "3" on the badge of tab 1.
        TextView badge = (TextView) tabs.getTabWidget().getChildTabViewAt(1).findViewById(R.id.message_cont);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("3", badge.getText().toString());

        tabs.getTabWidget().getChildTabViewAt(3).performClick();
        assertEquals(main.getString(R.string.topic_tab), tabs.getCurrentTabTag());
        // Tab 2 opens the photo list instead of switching tabs, so the topic tab stays current.
        tabs.getTabWidget().getChildTabViewAt(2).performClick();
        follow(main, PhotoListActivity.class);
        assertEquals(main.getString(R.string.topic_tab), tabs.getCurrentTabTag());

        // A second main screen sends no second install-shortcut broadcast, so the count stays 1.
        assertEquals(1, shortcuts());
        main();
        assertEquals(1, shortcuts());
    }

    private static long shortcuts() {
        return shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).count();
    }

    @Test
    public void homeFeeds() throws Exception {
        User author = newUser("author7");
        // Author at -45.1, 170.2 and reader at -45, 170, which gives the distance shown in the
        // nearby feed.
        call("POST", "/user/refreshLocation", "user_id", author.id, "latitude", -45.1, "longitude", 170.2);
        int older = newShare(author, "older", "a.jpg", "topic_id", 1);
        int newer = newShare(author, "newer", "a.jpg");
        User me = newUser("reader7");
        me.latitude = -45;
        me.longitude = 170;
        MyApplication.setCurrentUser(me);
        // The reader follows the author, so the following feed holds the author's two shares.
        call("POST", "/friendship/follow", "slave_id", me.id, "master_id", author.id);

        List<String> sent = sentUrls();
        MainActivity main = main();
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(2);
        ListView latest = feed(main, 0), friend = feed(main, 1), near = feed(main, 2);
        // Latest and nearby need at least two rows; following, with one followed author, exactly
        // two.
        waitFor(() -> rows(latest).getCount() >= 2 && rows(friend).getCount() == 2 && rows(near).getCount() >= 2);
        assertEquals(newer, ((Share) rows(latest).getItem(0)).id);
        assertEquals(older, ((Share) rows(latest).getItem(1)).id);
        assertEquals(older, ((Share) rows(friend).getItem(1)).id);
        View nearest = rows(near).getView(0, null, near);
        // Distance example: 0.1 degree of latitude is about 11.1 km and 0.2 degree of longitude at
        // 45 degrees about 15.7 km, so about 19.3 km, shown as "19km".
        assertEquals("19km", ((TextView) nearest.findViewById(R.id.distance)).getText().toString());
        // the feeds carry the reader's position: they go over https
        for (String feed : new String[]{"share/list/friend?", "share/list?", "share/distance?"}) {
            assertTrue(feed, sent.stream().anyMatch(url -> url.startsWith("https://api.app.example/" + feed)));
        }

        View row = rows(latest).getView(0, null, latest);
        // After tap waits for the answer, the like is counted on the server and in the row's own
        // counter.
        tap(row.findViewById(R.id.action_like));
        assertEquals(1, detail(newer).praiseCount);
        assertEquals("1", ((TextView) row.findViewById(R.id.like_count)).getText().toString());

        // A row click starts ShareActivity with the share's id in "shareId".
        latest.performItemClick(row, 0, 0);
        assertEquals(newer, shadowOf(main).peekNextStartedActivity().getIntExtra("shareId", 0));
        follow(main, ShareActivity.class);
        row.findViewById(R.id.avatar).performClick();
        assertEquals(author.id, shadowOf(main).peekNextStartedActivity().getIntExtra("userId", 0));
        follow(main, UserActivity.class);
        TextView topicRow = (TextView) rows(latest).getView(1, null, latest).findViewById(R.id.share_description);
        Spanned text = (Spanned) topicRow.getText();
        // The topic share's description carries a clickable span; clicking it starts TopicActivity
        // with topic id 1.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(topicRow);
        assertEquals(1, shadowOf(main).peekNextStartedActivity().getIntExtra("topicId", 0));
        follow(main, TopicActivity.class);
        // Position 1 of the following list is its second row, the older share, so no header shifts
        // positions here.
        friend.performItemClick(null, 1, 1);
        assertEquals(older, shadowOf(main).getNextStartedActivity().getIntExtra("shareId", 0));
        near.performItemClick(null, 0, 0);
        assertEquals(((Share) rows(near).getItem(0)).id, shadowOf(main).getNextStartedActivity().getIntExtra("shareId", 0));

        int third = newShare(author, "third", "a.jpg");
        // The following feed's refresh picks up a third share, which appears at the top.
        pull(friend);
        assertEquals(3, rows(friend).getCount());
        assertEquals(third, ((Share) rows(friend).getItem(0)).id);
    }

    @Test
    public void shareDetail() throws Exception {
        User author = newUser("author8");
        // Three pictures and topic 2, so the picture grid and the topic-prefixed description can
        // be checked.
        int id = newShare(author, "detail", "p1.jpg,p2.jpg,p3.jpg", "topic_id", 2);
        // Two fans each praise and comment, giving two praisers and two comments.
        for (String name : new String[]{"fan8a", "fan8b"}) {
            User fan = newUser(name);
            call("POST", "/share/praise/add", "user_id", fan.id, "share_id", id);
            call("POST", "/comment/publish", "user_id", fan.id, "share_id", id, "content", "hi from " + name);
        }
        User me = newUser("viewer8");
        me.avatar = "me.jpg";
        MyApplication.setCurrentUser(me);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("shareId", id)).setup().get();
        ListView list = comments(share);
        View header = list.getAdapter().getView(0, null, list);
        ViewGroup praisers = (ViewGroup) header.findViewById(R.id.praise_avatars);
        // Waits until the content is shown, both comments are listed and both praisers have
        // avatars.
        waitFor(() -> share.findViewById(R.id.main_container).getVisibility() == View.VISIBLE
                && rows(list).getCount() == 2 && praisers.getChildCount() == 2);
        assertEquals("author8", ((TextView) header.findViewById(R.id.nick_name)).getText().toString());
        String topic = GSON.fromJson(call("GET", "/topic/detail", "id", 2), Topic.class).title;
        // The description shows the topic title right before the share text.
        assertEquals(topic + "detail", ((TextView) header.findViewById(R.id.share_description)).getText().toString());
        // Comments come newest first, so fan8b, who commented last, is row 0.
        assertEquals("fan8b", ((Comment) rows(list).getItem(0)).nickname);

        click(share, R.id.right_action);
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        // The share board has five choices; the first starts a chooser whose text is the
        // description followed by the first picture's address.
        assertEquals(5, board.getListView().getCount());
        shadowOf(board).clickOnItem(0);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals("detail http://image.photoshare.example/p1.jpg",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        // Praise toggles: the first tap adds the viewer as third praiser and updates the count
        // label, the second removes them.
        tap(share.findViewById(R.id.action_praise));
        assertEquals(3, detail(id).praiseCount);
        assertEquals(3, praisers.getChildCount());
        assertEquals("3人赞过", ((TextView) header.findViewById(R.id.praise_count)).getText().toString());
        tap(share.findViewById(R.id.action_praise));
        assertEquals(2, detail(id).praiseCount);
        assertEquals(2, praisers.getChildCount());

        // Follow toggles too: the first tap puts the author among the viewer's masters, the second
        // empties the list.
        tap(header.findViewById(R.id.action_attention));
        assertTrue(call("GET", "/friendship/masters", "slave_id", me.id).contains("author8"));
        tap(header.findViewById(R.id.action_attention));
        assertEquals("[]", call("GET", "/friendship/masters", "slave_id", me.id));

        header.findViewById(R.id.praise_avatars_container).performClick();
        follow(share, PraiseActivity.class);
        // The avatar opens the author's profile with their id in "userId".
        header.findViewById(R.id.avatar).performClick();
        assertEquals(author.id, shadowOf(share).peekNextStartedActivity().getIntExtra("userId", 0));
        follow(share, UserActivity.class);
        ViewGroup grid = (ViewGroup) header.findViewById(R.id.detail_pic_grid);
        // The grid has one cell per picture; the first has its image loaded, and tapping the
        // second opens the preview at index 1.
        assertEquals(3, grid.getChildCount());
        assertNotNull(((ImageView) grid.getChildAt(0)).getDrawable());
        grid.getChildAt(1).performClick();
        assertEquals(1, shadowOf(share).peekNextStartedActivity().getIntExtra(ImagePreviewActivity.CURRENT_ITEM, -1));
    }

    @Test
    public void commentAndReply() throws Exception {
        User author = newUser("author9");
        int id = newShare(author, "talk", "a.jpg");
        User other = newUser("other9");
        // One comment by other9 exists before the viewer opens the screen.
        call("POST", "/comment/publish", "user_id", other.id, "share_id", id, "content", "first");
        logIn("me9");
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                new Intent().putExtra("shareId", id)).setup().get();
        ListView list = comments(share);
        waitFor(() -> rows(list).getCount() == 1);

        click(share, R.id.action_comment);
        // Peeked before follow consumes it, so the result can go back with the same intent.
        Intent sent = shadowOf(share).peekNextStartedActivity();
        ShareCommentActivity comment = follow(share, ShareCommentActivity.class);
        // Sending an empty comment keeps the screen open.
        click(comment, R.id.action_send);
        assertFalse(comment.isFinishing());
        send(share, sent, comment, "nice");
        // The new comment becomes row 0 of the list.
        assertEquals("nice", ((Comment) rows(list).getItem(0)).content);

        // List positions count the header: 0 is the header, 1 the new "nice", 2 other9's "first",
        // so this replies to other9.
        list.performItemClick(null, 2, 2);
        sent = shadowOf(share).peekNextStartedActivity();
        ShareCommentActivity answer = follow(share, ShareCommentActivity.class);
        assertEquals("回复other9：", ((TextView) answer.findViewById(R.id.comment_content)).getHint().toString());
        send(share, sent, answer, "thanks");
        // The reply adds a third row at the top, naming the user replied to.
        assertEquals(3, rows(list).getCount());
        Comment head = (Comment) rows(list).getItem(0);
        assertEquals("thanks", head.content);
        assertEquals("other9", head.replyNickname);
        List<Comment> onServer = GSON.fromJson(call("GET", "/comment/list", "share_id", id),
                new TypeToken<List<Comment>>() {}.getType());
        assertEquals("thanks", onServer.get(0).content);
        // The server stores who was replied to, with the newest comment first.
        assertEquals(other.id, onServer.get(0).replyUserId);
        assertEquals("nice", onServer.get(1).content);
    }

    /** Types and sends the comment, then hands the comment screen's result back to the share screen. */
    private static void send(ShareActivity share, Intent sent, ShareCommentActivity comment, String text) throws Exception {
        setText(comment, R.id.comment_content, text);
        tap(comment.findViewById(R.id.action_send));
        assertTrue(comment.isFinishing());
        // The comment screen's code and data are handed to the share screen with receiveResult, so
        // its result handling runs as after a real return.
        shadowOf(share).receiveResult(sent, shadowOf(comment).getResultCode(), shadowOf(comment).getResultIntent());
    }

    @Test
    public void publish() throws Exception {
        User me = logIn("publisher10");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Two gallery pictures, so the photo grid shows three cells: the camera cell at 0 and the
        // two pictures.
        album(2);

        MainActivity main = main();
        click(main, R.id.action_camera);
        PhotoListActivity photos = follow(main, PhotoListActivity.class);
        AbsListView grid = (AbsListView) photos.findViewById(R.id.grid_view);
        assertEquals(3, grid.getAdapter().getCount());
        // Cells are 100 dp tall, converted to pixels as the app does.
        assertEquals(ImageUtil.dip2px(photos, 100), grid.getAdapter().getView(1, null, grid).getLayoutParams().height);
        // Picks pictures 1 and 2; then cell 0 opens the camera.
        grid.performItemClick(null, 1, 1);
        grid.performItemClick(null, 2, 2);
        grid.performItemClick(null, 0, 0);
        Intent camera = shadowOf(photos).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        takePhoto(photos, camera);
        // The taken photo adds a fourth cell.
        assertEquals(4, grid.getAdapter().getCount());

        click(photos, R.id.right_action);
        PublishActivity publish = follow(photos, PublishActivity.class);
        AbsListView chosen = (AbsListView) publish.findViewById(R.id.grid_view);
        assertEquals(ImageUtil.dip2px(publish, 100), chosen.getAdapter().getView(0, null, chosen).getLayoutParams().height);
        // Tapping a chosen picture opens the editor; its result, passed back by hand, replaces the
        // item's path with the editor's OUT_PATH.
        chosen.performItemClick(null, 0, 0);
        Intent edit = shadowOf(publish).peekNextStartedActivity();
        PGEditActivity editor = follow(publish, PGEditActivity.class);
        shadowOf(publish).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertEquals(edit.getStringExtra(PGEditSDK.OUT_PATH), ((ImageItem) chosen.getAdapter().getItem(0)).imagePath);
        setText(publish, R.id.publish_content, "a shot and two");
        // The first publish runs while uploads fail and stops on the upload toast; the retry then
        // publishes and closes the screen.
        tapWhileTheCloudIsDown(publish, R.id.right_action, "图片上传失败");
        click(publish, R.id.right_action);
        waitFor(publish::isFinishing);
        assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
        List<Share> mine = GSON.fromJson(call("GET", "/share/list/user", "user_id", me.id),
                new TypeToken<List<Share>>() {}.getType());
        assertEquals(1, mine.size());
        assertEquals("a shot and two", mine.get(0).description);
        // Three stored names, each share_<digits>.jpg, the shape
        // StringUtil.getTimestampStr("share", "jpg") gives.
        assertTrue(mine.get(0).imgs.matches("share_\\d+\\.jpg(,share_\\d+\\.jpg){2}"));
    }
}
