/*
 * Lists the comments fetched for the current user, fifty at a time, with pull-to-refresh and
 * loading of the next page when scrolling stops near the end. refreshPage resets pageNo to 1 and
 * calls loadCommentList, which onScrollStateChanged also calls; each response fills commentList,
 * the list the adapter shares, and advances pageNo. The loading flag is set before a request and
 * cleared by either callback, and the scroll check reads it so that a second page request is not
 * sent meanwhile. lastVisibleIndex, kept by onScroll, decides whether the end is near, and tapping
 * a row opens ShareActivity for that comment's share.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.CommentListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Comment;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommentListActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "CommentListActivity";

    /**
     * Backing list handed to CommentListAdapter; it is only cleared and appended to, never
     * replaced, so the adapter sees each change after notifyDataSetChanged.
     */
    private List<Comment> commentList = new ArrayList<>();
    /**
     * Next page to request, starting at 1; it rises only after a non-empty page arrives and is
     * reset to 1 by refreshPage.
     */
    private int pageNo = 1;
    private View emptyView;
    private LoadingView loadingView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Set by onScroll and compared with the adapter count to decide when to load more; it stays 0
     * until the first scroll event.
     */
    private int lastVisibleIndex;
    /**
     * True from the moment a request is sent until either callback finishes, so an idle scroll
     * does not queue a second page request.
     */
    private boolean loading;
    private CommentListAdapter commentListAdapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment_list);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.comment_to_me));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        View rightActionView = findViewById(R.id.right_action);
        rightActionView.setVisibility(View.GONE);

        // Order matters: initLoadingView finds emptyView and loadingView, and initListView creates
        // the adapter, and the callbacks of the first load use all three.
        initLoadingView();
        initListView();
        refreshPage();
    }

    private void initLoadingView() {
        emptyView = findViewById(R.id.empty_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        // The spinner stays up until the first response or error dismisses it.
        loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        listView = (ListView) findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        commentListAdapter = new CommentListAdapter(this, commentList);
        listView.setAdapter(commentListAdapter);

        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Padding of 15dp above and 10dp below, converted to pixels for this screen's density.
        header.setPadding(0, ImageUtil.dip2px(this, 15), 0, ImageUtil.dip2px(this, 10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh may start only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // A pull restarts from page 1; the old rows stay until the new page 1 arrives.
                refreshPage();
            }
        });
        // Image loading pauses while the list is dragged or flung, and the scroll events are
        // passed on to this activity, whose callbacks drive paging.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    private void refreshPage() {
        pageNo = 1;
        loadCommentList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(this, ShareActivity.class);
        Bundle bundle = new Bundle();
        // No header or footer is added to this list, so position indexes commentList directly.
        bundle.putInt("shareId", commentList.get(position).shareId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads the next page once scrolling stops with lastVisibleIndex past the row count.
        // Example: 50 rows, first visible 45 and 4 visible gives 45+4+2=51 > 50, so page 2 is
        // asked for.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > commentListAdapter.getCount() && !loading) {
            loadCommentList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadCommentList() {
        loading = true;
        // Captures the page this request is for, so the response can tell whether pageNo has moved
        // on since.
        final int page = pageNo;
        String url = "http://api.sample.example/comment/list/user";
        Map<String, String> paramMap = new HashMap<String, String>();
        // The offset skips the earlier pages of 50: page 1 gives 0, page 3 gives 100.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        // getCurrentUser must return a user here, since its id is read directly.
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        Request myReq = request.getRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page != pageNo) return; // a refresh has started since this page was asked for
                        // Underscore naming maps JSON keys such as share_id onto fields such as
                        // shareId.
                        Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                        // When isSuccess is false the list is left as it is, but the refresh
                        // header, loading flag and spinner are still reset below.
                        if (ResponseHelper.isSuccess(response)) {
                            List<Comment> resultList = gson.fromJson(response, new TypeToken<List<Comment>>() {
                            }.getType());
                            if (resultList != null && resultList.size() > 0) {
                                // The old rows stay visible until page 1 arrives, then it replaces them;
                                // an empty page 1 clears them below.
                                if (pageNo == 1) {
                                    commentList.clear();
                                }
                                // pageNo advances only after a non-empty page, so the next scroll
                                // load asks for the following offset.
                                pageNo++;
                                commentList.addAll(resultList);
                                commentListAdapter.notifyDataSetChanged();
                                emptyView.setVisibility(View.GONE);
                            } else {
                                // An empty later page changes nothing and leaves pageNo as it is,
                                // so the next idle scroll near the end asks for the same offset
                                // again.
                                if (pageNo == 1) {
                                    commentList.clear();
                                    commentListAdapter.notifyDataSetChanged();
                                    emptyView.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        mPtrFrameLayout.refreshComplete();
                        loading = false;
                        loadingView.dismiss();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The error goes to VolleyExceptionHelper first; then the same three
                        // resets as on success let a later pull or scroll try again.
                        VolleyExceptionHelper.helper(error);
                        mPtrFrameLayout.refreshComplete();
                        loading = false;
                        loadingView.dismiss();
                    }
                }
        );
        // Queued under TAG, the tag all of this activity's requests carry in MyRequestQueue.
        MyRequestQueue.addToRequestQueue(myReq, TAG);
    }
}
