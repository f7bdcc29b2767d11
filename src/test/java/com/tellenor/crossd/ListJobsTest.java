/*
 * Drives three groups of screens end to end under Robolectric, against the server that call and
 * the seeding helpers talk to. The first group is a topic's share list, and joining the topic by
 * publishing a photo. The second is the picture grid and its preview, and the third is the user's
 * own, praised and commented share lists. Each test seeds users and shares first, then opens a
 * MainActivity tab, waits with waitFor for the asynchronous loads and follows each started
 * activity. The api.server system property is shared state: two tests point it at a closed
 * loopback port to make requests fail. The first test restores it in a finally block, and the
 * third calls startServer before it expects loads to succeed again.
 */
package com.tellenor.crossd;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.preview.ImagePreviewActivity;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.activity.CommentedShareListActivity;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.activity.PraisedShareListActivity;
import com.tellenor.crossd.views.activity.PublishActivity;
import com.tellenor.crossd.views.activity.ShareActivity;
import com.tellenor.crossd.views.activity.ShareListActivity;
import com.tellenor.crossd.views.activity.TopicActivity;
import com.tellenor.crossd.views.activity.UserPicsActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrUIHandler;
import in.srain.cube.views.ptr.indicator.PtrIndicator;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 (topics), 18 (picture preview) and 19 (my lists). */
public class ListJobsTest extends JobTestBase {

    @Test
    public void topicOpensWithItsSharesAndJoiningPublishesIntoIt() throws Exception {
        // The shares are seeded into topic 4 before the tab opens, so the first load already holds
        // them. The user logged in here is the author checked on the published share at the end.
        User me = logIn("topicfan");
        User cook = newUser("cook");
        newShare(cook, "饺子", "a.jpg", "topic_id", 4);
        newShare(cook, "面条", "b.jpg", "topic_id", 4);

        MainActivity main = tab(3);
        ListView topics = (ListView) main.findViewById(R.id.list_view);
        // Four topics are expected, and row 0 must be topic 4 for the seeded shares to appear on
        // the next screen.
        waitFor(() -> topics.getCount() == 4);
        clickRow(topics, 0); // newest first: topic 4
        TopicActivity topic = follow(main, TopicActivity.class);
        ListView shares = (ListView) topic.findViewById(R.id.list_view);
        TextView title = (TextView) shares.getAdapter().getView(0, null, shares).findViewById(R.id.title);
        // The title view is taken from row 0 once, before loading finishes, and the wait polls
        // that same view. Row 0 holds the topic title, so the shares start at position 1, with the
        // later-seeded 面条 ahead of 饺子, and the last position is the footer.
        waitFor(() -> shares.getCount() >= 4 && title.getText().toString().equals("#今天吃什么#"));
        assertEquals("面条", ((Share) shares.getItemAtPosition(1)).description);
        assertEquals("饺子", ((Share) shares.getItemAtPosition(2)).description);
        // Tapping the footer must start no activity, which the next line checks against the
        // shadow's queue of started intents.
        shares.performItemClick(null, shares.getCount() - 1, 0); // the footer
        assertNull(shadowOf(topic).getNextStartedActivity());
        // a pull whose request fails still closes the refresh header (the pull began over a second ago)
        boolean[] completed = {false};
        PtrFrameLayout frame = (PtrFrameLayout) shares.getParent();
        // The frame's private start time is written by reflection to 1000 ms in the past, so the
        // completion after the failed request is not held back by how long the header has been
        // showing.
        Field started = PtrFrameLayout.class.getDeclaredField("mLoadingStartTime");
        started.setAccessible(true);
        started.setLong(frame, System.currentTimeMillis() - 1000);
        frame.addPtrUIHandler(new PtrUIHandler() {
            public void onUIReset(PtrFrameLayout frame) {}
            public void onUIRefreshPrepare(PtrFrameLayout frame) {}
            public void onUIRefreshBegin(PtrFrameLayout frame) {}
            public void onUIRefreshComplete(PtrFrameLayout frame) { completed[0] = true; }
            public void onUIPositionChange(PtrFrameLayout frame, boolean touch, byte status, PtrIndicator indicator) {}
        });
        // The current address is kept so the finally block can put it back even if the pull
        // throws. Port 1 on loopback is expected to refuse the connection, so the refresh request
        // fails.
        String server = System.getProperty("api.server");
        System.setProperty("api.server", "http://127.0.0.1:1");
        try {
            FeedJobsTest.pull(shares);
        } finally {
            System.setProperty("api.server", server);
        }
        // completed[0] becomes true only through onUIRefreshComplete, so this proves the failure
        // path still ends the refresh.
        assertTrue(completed[0]);

        // Joining leads through the photo picker. Grid cell 0 starts the camera and takePhoto
        // answers that camera intent. The picker's right_action moves on to the publish screen,
        // whose own right_action sends the share.
        click(topic, R.id.action_join);
        PhotoListActivity photos = follow(topic, PhotoListActivity.class);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clickRow((GridView) photos.findViewById(R.id.grid_view), 0); // the camera cell
        takePhoto(photos, shadowOf(photos).getNextStartedActivity());
        click(photos, R.id.right_action);
        PublishActivity publish = follow(photos, PublishActivity.class);
        setText(publish, R.id.publish_content, "包子");
        click(publish, R.id.right_action);
        // Publishing finishes asynchronously, so the test waits for the success toast before
        // querying the server.
        waitFor(() -> "发布成功".equals(ShadowToast.getTextOfLatestToast()));
        // The match relies on the server writing user_id, nickname and description next to each
        // other, in that order, inside topic 4's share list.
        assertTrue(call("GET", "/share/list/topic", "topic_id", 4).contains("\"user_id\":" + me.id + ",\"nickname\":\"topicfan\",\"description\":\"包子\""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void tappedPictureOpensInThePreview() {
        User me = logIn("album");
        // Two shares carry three pictures: p1 and p2 on the first share, p3 on the second.
        newShare(me, "一", "p1.jpg,p2.jpg");
        newShare(me, "二", "p3.jpg");

        MainActivity main = tab(4);
        click(main, R.id.my_pics);
        UserPicsActivity pics = follow(main, UserPicsActivity.class);
        GridView grid = (GridView) pics.findViewById(R.id.grid_view);
        // The grid has one cell per picture, so 3 cells, and the later share comes first, giving
        // the order p3, p1, p2.
        waitFor(() -> grid.getCount() == 3);
        // Each cell is sized to 100 dp converted to pixels for this activity's density.
        assertEquals(ImageUtil.dip2px(pics, 100), grid.getAdapter().getView(0, null, grid).getLayoutParams().height);
        // Cell 1 is p1 in that order. The preview therefore receives the picture list with p1 at
        // index 1, and its counter reads the 1-based position over the total, 2/3.
        clickRow(grid, 1);
        ImagePreviewActivity preview = follow(pics, ImagePreviewActivity.class);
        List<ImageInfo> infos = (List<ImageInfo>) preview.getIntent().getSerializableExtra(ImagePreviewActivity.IMAGE_INFO);
        assertTrue(infos.get(1).bigImageUrl.endsWith("/p1.jpg"));
        // The counter is read as the second child of the preview's root view, so this depends on
        // the layout ImagePreviewActivity builds.
        ViewGroup root = (ViewGroup) ((ViewGroup) preview.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("2/3", ((TextView) root.getChildAt(1)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void myShareListsShowTheirSharesAndOpenThem() {
        User me = logIn("lister");
        User other = newUser("poster");
        // Two shares are the user's own and three belong to another user. The praises go to s1 and
        // s2 and the comments to s2 and s3, so each list below holds exactly two shares.
        int mine1 = newShare(me, "我的一", "m1.jpg"), mine2 = newShare(me, "我的二", "m2.jpg");
        int s1 = newShare(other, "一", "o1.jpg"), s2 = newShare(other, "二", "o2.jpg"), s3 = newShare(other, "三", "o3.jpg");
        call("POST", "/share/praise/add", "user_id", me.id, "share_id", s1);
        call("POST", "/share/praise/add", "user_id", me.id, "share_id", s2);
        call("POST", "/comment/publish", "user_id", me.id, "share_id", s2, "content", "好");
        call("POST", "/comment/publish", "user_id", me.id, "share_id", s3, "content", "妙");

        MainActivity main = tab(4);
        // Each entry gives the tab button, the screen it opens, the share expected on top and the
        // share expected when row 1 is tapped. In every case the later-created share of the pair
        // comes first.
        Object[][] screens = {{R.id.my_shares, ShareListActivity.class, mine2, mine1},
                {R.id.my_praises, PraisedShareListActivity.class, s2, s1},
                {R.id.my_comments, CommentedShareListActivity.class, s3, s2}};
        for (Object[] screen : screens) {
            click(main, (Integer) screen[0]);
            Activity activity = follow(main, (Class<? extends Activity>) screen[1]);
            ListView list = (ListView) activity.findViewById(R.id.list_view);
            waitFor(() -> list.getCount() == 3); // two shares and the footer
            assertEquals(screen[2], ((Share) list.getItemAtPosition(0)).id);
            clickRow(list, 1);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(ShareActivity.class.getName(), open.getComponent().getClassName());
            // The detail screen gets the share id as the int extra shareId; a result of 0 would
            // mean the extra is absent.
            assertEquals(screen[3], open.getIntExtra("shareId", 0));
            clickRow(list, 2); // the footer
            assertNull(shadowOf(activity).getNextStartedActivity());
        }

        // a failed load leaves paging open: scrolling to the end loads again
        System.setProperty("api.server", "http://127.0.0.1:1");
        // With the address pointing at a closed port, the commented list's first load fails, and
        // the loading view turning GONE marks that the attempt has ended.
        click(main, R.id.my_comments);
        CommentedShareListActivity commented = follow(main, CommentedShareListActivity.class);
        waitFor(() -> commented.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        // The server is started before the scroll so that the retried load can reach it.
        startServer();
        ListView list = (ListView) commented.findViewById(R.id.list_view);
        // These scroll calls report first visible 0, one visible item and one item in total, which
        // is the end of the list. The idle state then triggers the next load, which must bring the
        // two shares plus the footer.
        commented.onScroll(list, 0, 1, 1);
        commented.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        waitFor(() -> list.getCount() == 3);
    }
}
