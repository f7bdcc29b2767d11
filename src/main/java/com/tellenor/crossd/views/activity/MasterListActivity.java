/*
 * Lists users fetched from the masters endpoint for the user id passed in the intent, fifty per
 * page, with pull-to-refresh and loading of more when scrolling stops at the end. refreshPage sets
 * pageNo to 1 and calls loadMasterList, which onScrollStateChanged also calls; each non-empty
 * response is appended to userList, the list UserListAdapter shows. Both a header row and a footer
 * row wrap the users, so the ListView positions used by onScroll and onItemClick are one past the
 * userList indexes. The loading flag keeps an idle scroll from sending a second request, and
 * tapping a user opens UserActivity with that user's id.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.UserListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasterListActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "MasterListActivity";

    /**
     * Backing list shared with UserListAdapter; it is only cleared and appended to, so
     * notifyDataSetChanged is enough.
     */
    private List<User> userList = new ArrayList<>();
    private UserListAdapter userListAdapter;
    /**
     * Next page to request, 1-based; only a non-empty response raises it, and refreshPage resets
     * it.
     */
    private int pageNo = 1;
    private ListView mPullRefreshListView;
    private PtrFrameLayout mPtrFrameLayout;
    /**
     * Position of the last visible ListView row, counting the header row, as set by onScroll.
     */
    private int lastVisibleIndex;
    /**
     * Set when a request goes out and cleared by either callback; the idle-scroll check reads it.
     */
    private boolean loading;
    private View emptyView;
    private LoadingView loadingView;
    /**
     * Read once from the intent and sent as slave_id with each request.
     */
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.master));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        // The starting intent must carry extras with an int userId, since getExtras() is read
        // without a check.
        userId = getIntent().getExtras().getInt("userId");

        // initLoadingView runs first so emptyView and loadingView exist before the first load's
        // callbacks use them.
        initLoadingView();
        initListView();
        refreshPage();
    }

    private void initLoadingView() {
        emptyView = findViewById(R.id.empty_view);
        loadingView = (LoadingView) findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView() {

        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);

        mPullRefreshListView = (ListView) findViewById(R.id.pull_to_refresh_list_view);
        mPullRefreshListView.setOnItemClickListener(this);

        LayoutInflater inflater = LayoutInflater.from(this);
        // The header takes position 0 and the footer follows the last user, so ListView positions
        // are userList indexes plus one.
        mPullRefreshListView.addHeaderView(inflater.inflate(R.layout.cus_list_header, null));
        mPullRefreshListView.addFooterView(inflater.inflate(R.layout.cus_list_footer_tran, null));
        // The activity listens to scrolling directly, without a listener that pauses image
        // loading.
        mPullRefreshListView.setOnScrollListener(this);

        MaterialHeader header = new MaterialHeader(this);
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(this, 15), 0, ImageUtil.dip2px(this, 10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        userListAdapter = new UserListAdapter(this, userList);
        mPullRefreshListView.setAdapter(userListAdapter);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // Pull-to-refresh may start only when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(final PtrFrameLayout frame) {
                // A pull restarts from page 1; the old rows stay until the new page 1 arrives.
                refreshPage();
            }
        });
    }

    private void refreshPage() {
        pageNo = 1;
        loadMasterList();
    }

    private void loadMasterList() {
        loading = true;
        // Captures the page asked for, so a response that arrives after pageNo has changed is
        // ignored.
        final int page = pageNo;
        String url = "http://api.sample.example/friendship/masters";
        Map<String, String> paramMap = new HashMap<String, String>();
        // Offset of earlier pages at 50 each: page 1 gives 0, page 2 gives 50.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        paramMap.put("slave_id", userId + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        Request myReq = request.getRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page != pageNo) return; // a refresh has started since this page was asked for
                        // Plain Gson with no naming policy: JSON keys must match the User field
                        // names as written.
                        Gson gson = new Gson();
                        // When isSuccess is false the list is left as it is, but the three resets
                        // after this block still run.
                        if (ResponseHelper.isSuccess(response)) {
                            List<User> resultList = gson.fromJson(response, new TypeToken<List<User>>() {
                            }.getType());
                            if (resultList != null && resultList.size() > 0) {
                                // Page 1 replaces the old rows; an empty page 1 clears them below.
                                if (pageNo == 1) {
                                    userList.clear();
                                }
                                userList.addAll(resultList);
                                // pageNo advances only after a non-empty page, so the next scroll
                                // load asks for the following offset.
                                pageNo++;
                                userListAdapter.notifyDataSetChanged();
                                emptyView.setVisibility(View.GONE);
                            } else {
                                // An empty later page changes nothing, so a later idle scroll at
                                // the end asks for the same offset again.
                                if (pageNo == 1) {
                                    userList.clear();
                                    userListAdapter.notifyDataSetChanged();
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
                        // The error is reported first, then the same resets as on success let a
                        // later pull or scroll try again.
                        VolleyExceptionHelper.helper(error);
                        mPtrFrameLayout.refreshComplete();
                        loading = false;
                        loadingView.dismiss();
                    }
                }
        );
        // Queued under TAG, the tag every request from this activity carries in MyRequestQueue.
        MyRequestQueue.addToRequestQueue(myReq, TAG);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // With 50 users the header is row 0, users are rows 1 to 50 and the footer is row 51; once
        // the footer shows, lastVisibleIndex is 51 > 50 and page 2 loads.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > userListAdapter.getCount() && !loading) {
            loadMasterList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // first + visible - 1 is the ListView position of the last visible row. Example: first 42
        // and 10 visible gives 51.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header, so user rows start at 1
        if (position >= 1 && position <= userList.size()) {
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("userId", userList.get(position - 1).id);
            startActivity(intent);
        }
    }
}
