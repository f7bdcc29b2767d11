/*
 * Shows a two-row message center: one row for comments on the user and one for praises, each with
 * the current user's unread count. LoadMessagesTask builds the rows off the main thread, then
 * swaps them into messageList, the list the adapter reads. It runs on the first view creation and
 * on each pull-to-refresh. Tapping a row opens the matching list screen and zeroes that unread
 * counter on the current user, and onResume copies the counters back into the rows so the badges
 * match on return.
 */
package com.tellenor.crossd.views.fragment.message;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.MessageListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Message;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.activity.CommentListActivity;
import com.tellenor.crossd.views.activity.PraiseListActivity;
import com.tellenor.crossd.views.common.BaseFragment;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.List;

public class FragmentNotificationList extends BaseFragment implements AdapterView.OnItemClickListener {
    private static final String TAG = "FragmentNotificationList";

    private View mainView;

    private LoadingView loadingView;

    private ListView listView;
    private MessageListAdapter messageListAdapter;
    /**
     * Shared with the adapter, which is built over this same list. It is empty until the first
     * load finishes, then holds the comment row at index 0 and the praise row at index 1, the
     * positions onItemClick and onResume rely on.
     */
    private List<Object> messageList = new ArrayList<>();

    private PtrFrameLayout mPtrFrameLayout;

    @Override
    public void onResume() {
        super.onResume();
        // Skipped before the first load, when there are no rows to update. Example: after tapping
        // the comments row, unreadComments is 0, so on return row 0 shows 0 without a reload.
        if(messageList.size() > 0){
            Message commentMessage = (Message)messageList.get(0);
            commentMessage.messageCount = MyApplication.getCurrentUser().unreadComments;

            Message praiseMessage = (Message)messageList.get(1);
            praiseMessage.messageCount = MyApplication.getCurrentUser().unreadPraises;

            messageListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call inflates the view and starts a load; later calls reuse the cached
        // view, so coming back to the fragment does not refetch.
        if (mainView == null) {
            setScreenName(TAG);
            mainView = inflater.inflate(R.layout.fragment_notification_list, container, false);

            initLoadingView();
            initListView();

            refreshPage();
        }

        // 缓存的mainView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个mainView已经有parent的错误。
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }

        return mainView;
    }

    private void initLoadingView(){
        loadingView = (LoadingView)mainView.findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView(){
        mPtrFrameLayout = (PtrFrameLayout) mainView.findViewById(R.id.material_style_ptr_frame);
        // Stops a drag that moves sideways from starting a pull-to-refresh.
        mPtrFrameLayout.disableWhenHorizontalMove(true);

        listView = (ListView)mainView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        messageListAdapter = new MessageListAdapter(getActivity(), messageList);
        listView.setAdapter(messageListAdapter);

        // header
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(getActivity(), 15), 0, ImageUtil.dip2px(getActivity(), 10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        // Universal Image Loader pauses image loading while the list scrolls and while it flings,
        // and resumes when it stops.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true));

        // The refresh header stays up for at least one second even when the load finishes sooner,
        // then takes half a second to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is already at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });

    }

    private void refreshPage(){
        new LoadMessagesTask().execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions follow the row order from LoadMessagesTask: 0 is comments and 1 is praises.
        // Any other position does nothing.
        if (position == 0) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), CommentListActivity.class);
            startActivity(intent);

            // The counter is zeroed after the screen is started, and the row shows the new value
            // when onResume runs on return.
            User user = MyApplication.getCurrentUser();
            user.unreadComments = 0;
            MyApplication.setCurrentUser(user);
        } else if (position == 1) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), PraiseListActivity.class);

            Bundle bundle = new Bundle();
            // The praise screen gets the current user's id as its userId extra; the comment screen
            // gets no extras.
            bundle.putInt("userId", MyApplication.getCurrentUser().id);
            intent.putExtras(bundle);

            startActivity(intent);

            User user = MyApplication.getCurrentUser();
            user.unreadPraises = 0;
            MyApplication.setCurrentUser(user);
        }
    }

    // 获取消息列表内容
    class LoadMessagesTask extends AsyncTask<Integer, Integer, List<Object>> {

        @Override
        protected List<Object> doInBackground(Integer... params) {
            // built aside: the adapter's list changes only on the main thread, in onPostExecute
            List<Object> result = new ArrayList<>();

            Message messageComment = new Message();
            messageComment.avatar = "drawable://" + R.drawable.messagescenter_comments;
            messageComment.nickname = "评论我的";
            messageComment.messageCount = MyApplication.getCurrentUser().unreadComments;

            Message messagePraise = new Message();
            messagePraise.avatar = "drawable://" + R.drawable.messagescenter_good;
            messagePraise.nickname = "赞过我的";
            messagePraise.messageCount = MyApplication.getCurrentUser().unreadPraises;

            result.add(messageComment);
            result.add(messagePraise);

            return result;
        }

        @Override
        protected void onPostExecute(List<Object> result) {
            // Clearing then adding in place keeps the adapter's list reference valid. This runs on
            // the main thread, so the adapter only sees the finished rows. Both the pull header
            // and the first-load spinner are closed here.
            messageList.clear();
            messageList.addAll(result);
            messageListAdapter.notifyDataSetChanged();
            mPtrFrameLayout.refreshComplete();

            loadingView.dismiss();
        }
    }

}
