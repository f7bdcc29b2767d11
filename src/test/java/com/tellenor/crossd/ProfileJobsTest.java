/*
 * Covers the profile side of the app end to end under Robolectric. That means the messages tab
 * with its unread counts, and the profile tab with its counts, entry rows and settings. It also
 * covers editing the profile with an avatar, the following and followers lists, another user's
 * page and the praisers of a share. Data is seeded through server calls, and results are checked
 * both in the views and by querying the server again. MyApplication's current user is shared
 * state: the message test sets it directly, and the screens read and update it. Lists built on
 * pull_to_refresh_list_view put a header at position 0 and a footer at the end, so user rows start
 * at position 1.
 */
package com.tellenor.crossd;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.adapter.MessageListAdapter;
import com.tellenor.crossd.entity.Message;
import com.tellenor.crossd.entity.Praise;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.activity.AboutActivity;
import com.tellenor.crossd.views.activity.CommentListActivity;
import com.tellenor.crossd.views.activity.CommentedShareListActivity;
import com.tellenor.crossd.views.activity.MasterListActivity;
import com.tellenor.crossd.views.activity.PraiseActivity;
import com.tellenor.crossd.views.activity.PraiseListActivity;
import com.tellenor.crossd.views.activity.PraisedShareListActivity;
import com.tellenor.crossd.views.activity.ProfileUpdatingActivity;
import com.tellenor.crossd.views.activity.ShareActivity;
import com.tellenor.crossd.views.activity.ShareListActivity;
import com.tellenor.crossd.views.activity.SlaveListActivity;
import com.tellenor.crossd.views.activity.UserActivity;
import com.tellenor.crossd.views.activity.UserPicsActivity;

import in.srain.cube.views.ptr.PtrFrameLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 12-17: messages, own profile tab, edit profile, following and followers, another user, praisers. */
public class ProfileJobsTest extends JobTestBase {

    @Test
    public void messagesShowUnreadCountsAndOpenCommentsAndPraises() throws Exception {
        // newUser is used instead of logIn because the current user is set from the server's
        // detail below, so it carries the unread counts. fan1 comments on and praises s1, and fan2
        // does the same on s2, leaving 2 unread comments and 2 unread praises.
        User me = newUser("inbox");
        User a = newUser("fan1"), b = newUser("fan2");
        int s1 = newShare(me, "一", "x1.jpg"), s2 = newShare(me, "二", "x2.jpg");
        for (Object[] by : new Object[][]{{a, s1}, {b, s2}}) {
            call("POST", "/comment/publish", "user_id", ((User) by[0]).id, "share_id", by[1], "content", "好看");
            call("POST", "/share/praise/add", "user_id", ((User) by[0]).id, "share_id", by[1]);
        }
        // as stored by a login, whose answer is the user's detail with the unread counts
        MyApplication.setCurrentUser(new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson(call("GET", "/user/detail", "id", me.id), User.class));

        MainActivity main = tab(1);
        ListView list = (ListView) main.findViewById(R.id.list_view);
        // The messages list has two fixed rows, comments then praises, and each shows its unread
        // count, here 2.
        waitFor(() -> list.getCount() == 2);
        for (int i = 0; i < 2; i++) {
            assertEquals("2", ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.message_cont)).getText().toString());
        }
        // a pull builds the rows aside: the list's own rows change on the main thread only, with the notice
        User unread = MyApplication.getCurrentUser();
        // The stored unread comment count is raised to 5 so that a refresh has a new value to
        // show. onRefreshBegin is then invoked directly on the frame's handler instead of through
        // a pull gesture.
        unread.unreadComments = 5;
        MyApplication.setCurrentUser(unread);
        PtrFrameLayout frame = (PtrFrameLayout) list.getParent();
        FeedJobsTest.refreshHandler(frame).onRefreshBegin(frame);
        // The sleep gives background work time to run. Row 0 still reading 2 afterwards shows the
        // new count has not yet been written into the rows, and the wait below then expects it to
        // arrive.
        Thread.sleep(500);
        assertEquals("2", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_cont)).getText().toString());
        waitFor(() -> ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.message_cont)).getText().toString().equals("5"));
        // The count goes back to 2, matching the server's two comments, before the lists are
        // opened.
        unread.unreadComments = 2;
        MyApplication.setCurrentUser(unread);
        // rows past the two fixed ones are drawn as well
        Message chat = new Message();
        chat.nickname = "私信";
        // A third Message built by hand checks that MessageListAdapter draws rows beyond the two
        // fixed ones, using the item's nickname.
        List<Object> three = new ArrayList<Object>(Arrays.asList(new Message(), new Message(), chat));
        View third = new MessageListAdapter(main, three).getView(2, null, list);
        assertEquals("私信", ((TextView) third.findViewById(R.id.nickname)).getText().toString());
        // Row 0 opens the comment list, which must show both comments.
        clickRow(list, 0);
        ListView comments = (ListView) follow(main, CommentListActivity.class).findViewById(R.id.list_view);
        waitFor(() -> comments.getCount() == 2);
        clickRow(list, 1);
        PraiseListActivity praises = follow(main, PraiseListActivity.class);
        ListView praiseRows = (ListView) praises.findViewById(R.id.list_view);
        waitFor(() -> praiseRows.getCount() == 2);
        // fan2 praised after fan1 and so is on top. Tapping row 1, fan1's praise, opens s1 in the
        // share detail.
        assertEquals("fan2", ((Praise) praiseRows.getItemAtPosition(0)).nickname);
        clickRow(praiseRows, 1);
        assertEquals(s1, shadowOf(praises).getNextStartedActivity().getIntExtra("shareId", 0));
        // Opening both lists clears the unread counts, both in the stored user and in the server's
        // detail.
        assertEquals(0, MyApplication.getCurrentUser().unreadComments + MyApplication.getCurrentUser().unreadPraises);
        assertTrue(call("GET", "/user/detail", "id", me.id).contains("\"unread_comments\":0,\"unread_praises\":0"));
    }

    @Test
    public void profileTabShowsCountsOpensItsScreensAndSettings() throws Exception {
        User me = logIn("owner");
        User a = newUser("o1"), b = newUser("o2"), c = newUser("o3");
        // Here owner follows o1 and is followed by o2 and o3, so the profile shows 1 followed
        // (master_count) and 2 followers (slave_count). The three praises on the one share give a
        // praise count of 3.
        follows(me, a);
        follows(b, me);
        follows(c, me);
        int share = newShare(me, "我", "me.jpg");
        for (User u : new User[]{a, b, c}) {
            call("POST", "/share/praise/add", "user_id", u.id, "share_id", share);
        }

        MainActivity main = tab(4);
        // The counts load asynchronously, so the wait is on the praise count, and the others are
        // read once it has arrived.
        waitFor(() -> text(main, R.id.praise_count).equals("3"));
        assertEquals("1", text(main, R.id.master_count));
        assertEquals("2", text(main, R.id.slave_count));
        assertEquals("owner sign", text(main, R.id.sign));

        // rows and screens are paired by index: tapping rows[i] must start screens[i].
        int[] rows = {R.id.user_info_frame, R.id.master_area, R.id.slave_area, R.id.praise_area,
                R.id.my_pics, R.id.my_shares, R.id.my_praises, R.id.my_comments};
        Class<?>[] screens = {ProfileUpdatingActivity.class, MasterListActivity.class, SlaveListActivity.class,
                PraiseListActivity.class, UserPicsActivity.class, ShareListActivity.class,
                PraisedShareListActivity.class, CommentedShareListActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(main, rows[i]);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Only the master, slave and praise areas (indexes 1 to 3) pass the owner's id as
            // userId; the others pass none, which reads as 0. For example, i = 2 opens
            // SlaveListActivity with me.id, while i = 4 opens UserPicsActivity with 0.
            assertEquals(i >= 1 && i <= 3 ? me.id : 0, started.getIntExtra("userId", 0));
        }

        // The share board is an AlertDialog with five entries. Entry 2 starts a chooser whose
        // wrapped intent carries text ending with the site link, and its toast names SINA.
        click(main, R.id.setting_share);
        AlertDialog board = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, board.getListView().getCount());
        shadowOf(board).clickOnItem(2);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith(" http://www.sample-host.example"));
        assertEquals("SINA 分享成功啦", ShadowToast.getTextOfLatestToast());

        // A 4096-byte file is placed in the cache directory so the clean row has something to
        // delete.
        File cached = new File(main.getCacheDir(), "old.tmp");
        try (FileOutputStream out = new FileOutputStream(cached)) {
            out.write(new byte[4096]);
        }
        View clean = main.findViewById(R.id.setting_clean);
        // The clean row keeps 12 dp of padding on both sides, converted to pixels for this
        // activity.
        assertEquals(ImageUtil.dip2px(main, 12), clean.getPaddingLeft());
        assertEquals(ImageUtil.dip2px(main, 12), clean.getPaddingRight());
        click(main, R.id.setting_clean);
        assertFalse(cached.exists());
        assertEquals("清除成功", ShadowToast.getTextOfLatestToast());
        // After cleaning, the row's second child, its size label, reads 0 KB.
        assertEquals("0 KB", ((TextView) ((ViewGroup) main.findViewById(R.id.setting_clean)).getChildAt(1)).getText().toString());

        click(main, R.id.setting_check_update);
        assertEquals("没有发现新版本", ShadowToast.getTextOfLatestToast());

        click(main, R.id.setting_about);
        assertEquals("Crossd 1.0", text(follow(main, AboutActivity.class), R.id.activity_about_app_name));

        // Logging out clears the stored user and finishes the main activity. It starts the login
        // screen with FLAG_ACTIVITY_CLEAR_TOP as the only flag, since getFlags is compared whole.
        click(main, R.id.setting_logout);
        assertNull(MyApplication.getCurrentUser());
        Intent login = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, login.getFlags());
        assertTrue(main.isFinishing());
    }

    @Test
    public void editProfileNeedsAnAvatarThenUploadsItAndSaves() throws Exception {
        User me = logIn("editor");
        MainActivity main = tab(4);
        click(main, R.id.user_info_frame);
        ProfileUpdatingActivity edit = follow(main, ProfileUpdatingActivity.class);
        // The edit screen loads the current profile, so the wait is on the sign field being
        // filled.
        waitFor(() -> text(edit, R.id.sign).equals("editor sign"));
        // Saving before any avatar is picked is refused with a prompt toast.
        click(edit, R.id.action_save);
        assertEquals("完善你的个人信息更容易得到关注哦", ShadowToast.getTextOfLatestToast());

        // The shadow reports external storage as mounted before the gallery and camera steps run.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(edit, R.id.avatar);
        pickFromGalleryKeepsThePicture(edit);
        click(edit, R.id.avatar);
        // The second tap opens a popup window, whose take-photo action starts the camera.
        // takePhoto answers that intent, the screen then asks for a crop, and the crop is answered
        // with RESULT_OK and no data.
        PopupWindow pop = shadowOf(edit.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.action_take_photo).performClick();
        takePhoto(edit, shadowOf(edit).getNextStartedActivity());
        Intent crop = shadowOf(edit).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        shadowOf(edit).receiveResult(crop, Activity.RESULT_OK, null);
        setText(edit, R.id.nickname, "新名字");
        setText(edit, R.id.sign, "新签名");
        // The first save runs with the upload cloud down and must show the upload failure toast.
        // The server's nickname stays editor, so nothing is saved when the avatar upload fails.
        tapWhileTheCloudIsDown(edit, R.id.action_save, "头像上传失败");
        assertTrue(call("GET", "/user/detail", "id", me.id).contains("\"nickname\":\"editor\""));
        // On the second save, the server holds the new nickname followed directly by an avatar key
        // that starts with avatar_, the user id and an underscore. The new sign is stored, the
        // current user is updated and the screen finishes.
        click(edit, R.id.action_save);
        waitFor(() -> "操作成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call("GET", "/user/detail", "id", me.id).contains(
                "\"nickname\":\"新名字\",\"avatar\":\"avatar_" + me.id + "_"));
        assertTrue(call("GET", "/user/detail", "id", me.id).contains("\"sign\":\"新签名\""));
        assertEquals("新名字", MyApplication.getCurrentUser().nickname);
        assertTrue(edit.isFinishing());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void followingAndFollowersListTheUsersAndOpenThem() {
        User me = logIn("hub");
        User m1 = newUser("star1"), m2 = newUser("star2"), f1 = newUser("fanA"), f2 = newUser("fanB");
        // Here hub follows star1 and star2, and fanA and fanB follow hub, so each list below shows
        // two users.
        follows(me, m1);
        follows(me, m2);
        follows(f1, me);
        follows(f2, me);

        MainActivity main = tab(4);
        // Each entry gives the area to tap, the screen it opens, the user expected at position 1
        // and the user whose page position 2 opens. The later follow is listed first.
        Object[][] screens = {{R.id.master_area, MasterListActivity.class, m2, m1},
                {R.id.slave_area, SlaveListActivity.class, f2, f1}};
        for (Object[] screen : screens) {
            click(main, (Integer) screen[0]);
            Activity activity = follow(main, (Class<? extends Activity>) screen[1]);
            ListView list = (ListView) activity.findViewById(R.id.pull_to_refresh_list_view);
            waitFor(() -> list.getCount() == 4); // header, two users, footer
            assertEquals(((User) screen[2]).nickname, ((User) list.getItemAtPosition(1)).nickname);
            clickRow(list, 2);
            Intent open = shadowOf(activity).getNextStartedActivity();
            assertEquals(UserActivity.class.getName(), open.getComponent().getClassName());
            // The user page is opened with the user's id as the int extra userId.
            assertEquals(((User) screen[3]).id, open.getIntExtra("userId", 0));
        }
    }

    @Test
    public void anotherUsersPageShowsThemAndFollowsUnfollowsAndChats() {
        User me = logIn("visitor");
        User star = newUser("star");
        // Here visitor follows star, whose two shares carry three pictures. So star's page shows 1
        // follower, two shares on the second pager page and three pictures on the third.
        follows(me, star);
        newShare(star, "一", "u1.jpg,u2.jpg");
        newShare(star, "二", "u3.jpg");

        MainActivity main = tab(4);
        click(main, R.id.master_area);
        MasterListActivity masters = follow(main, MasterListActivity.class);
        ListView list = (ListView) masters.findViewById(R.id.pull_to_refresh_list_view);
        // The list holds the header, star and the footer.
        waitFor(() -> list.getCount() == 3);
        clickRow(list, 1);
        UserActivity page = follow(masters, UserActivity.class);
        waitFor(() -> text(page, R.id.fans_count).equals("1") && text(page, R.id.sign).equals("star sign"));
        assertEquals("star", text(page, R.id.nickname));
        // The follow button already reads as followed because of the seeded follow.
        assertEquals("已关注", text(page, R.id.action_attention));
        ViewPager pager = (ViewPager) page.findViewById(R.id.view_pager);
        // The list and grid are looked up from the activity and are null until the pager has built
        // those pages, hence the null checks in the waits.
        pager.setCurrentItem(1);
        waitFor(() -> page.findViewById(R.id.list_view) != null && ((AdapterView<?>) page.findViewById(R.id.list_view)).getCount() == 2);
        pager.setCurrentItem(2);
        waitFor(() -> page.findViewById(R.id.grid_view) != null && ((AdapterView<?>) page.findViewById(R.id.grid_view)).getCount() == 3);

        // The chat action answers with the other user's nickname as a toast.
        click(page, R.id.action_im);
        assertEquals("star", ShadowToast.getTextOfLatestToast());
        // Tapping the followed button unfollows, checked by polling the server's masters list for
        // visitor until star is gone.
        click(page, R.id.action_attention);
        waitFor(() -> !call("GET", "/friendship/masters", "slave_id", me.id).contains("\"nickname\":\"star\""));
        // The masters list was loaded before the unfollow and still holds star at row 1, so
        // tapping it opens a fresh page that now offers to follow.
        clickRow(list, 1); // back to the list, open the page again: now not followed
        UserActivity again = follow(masters, UserActivity.class);
        waitFor(() -> text(again, R.id.action_attention).equals("+ 关注"));
        click(again, R.id.action_attention);
        waitFor(() -> call("GET", "/friendship/masters", "slave_id", me.id).contains("\"nickname\":\"star\""));

        // star's followers list holds the header, visitor and the footer. Opening visitor's own
        // page turns both follow and chat into refusals shown as toasts.
        click(again, R.id.slave_area);
        SlaveListActivity fans = follow(again, SlaveListActivity.class);
        ListView fanRows = (ListView) fans.findViewById(R.id.pull_to_refresh_list_view);
        waitFor(() -> fanRows.getCount() == 3);
        clickRow(fanRows, 1);
        UserActivity own = follow(fans, UserActivity.class);
        waitFor(() -> text(own, R.id.nickname).equals("visitor"));
        click(own, R.id.action_attention);
        assertEquals("不能关注自己", ShadowToast.getTextOfLatestToast());
        click(own, R.id.action_im);
        assertEquals("不能自言自语", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void praisersOfAShareListTheUsersAndOpenThem() {
        User me = logIn("liked");
        User p1 = newUser("praiser1"), p2 = newUser("praiser2");
        // Two other users praise the one share, praiser1 first.
        int share = newShare(me, "赞我", "l1.jpg");
        call("POST", "/share/praise/add", "user_id", p1.id, "share_id", share);
        call("POST", "/share/praise/add", "user_id", p2.id, "share_id", share);

        MainActivity main = tab(4);
        click(main, R.id.my_shares);
        ShareListActivity shares = follow(main, ShareListActivity.class);
        ListView list = (ListView) shares.findViewById(R.id.list_view);
        // The own share list holds the one share and the footer.
        waitFor(() -> list.getCount() == 2);
        clickRow(list, 0);
        ShareActivity detail = follow(shares, ShareActivity.class);
        ListView comments = (ListView) detail.findViewById(R.id.list_view);
        // The praise avatars sit in the view at position 0 of the detail's comment list. That view
        // is taken once and polled until both avatars have been added.
        View header = comments.getAdapter().getView(0, null, comments);
        waitFor(() -> ((ViewGroup) header.findViewById(R.id.praise_avatars)).getChildCount() == 2);
        header.findViewById(R.id.praise_avatars_container).performClick();
        PraiseActivity praisers = follow(detail, PraiseActivity.class);
        ListView users = (ListView) praisers.findViewById(R.id.pull_to_refresh_list_view);
        waitFor(() -> users.getCount() == 4); // header, two users, footer
        // The later praiser, praiser2, is at position 1, so tapping position 2 opens praiser1's
        // page.
        assertEquals("praiser2", ((User) users.getItemAtPosition(1)).nickname);
        clickRow(users, 2);
        Intent open = shadowOf(praisers).getNextStartedActivity();
        assertEquals(UserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(p1.id, open.getIntExtra("userId", 0));
    }

    /**
     * Records slave as following master: follows(me, a) is what gives the profile tab its
     * master_count of 1.
     */
    private static void follows(User slave, User master) {
        call("POST", "/friendship/follow", "slave_id", slave.id, "master_id", master.id);
    }
}
