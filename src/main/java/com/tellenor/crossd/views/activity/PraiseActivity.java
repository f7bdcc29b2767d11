/*
 * Lists, 50 at a time, the users returned by the praise endpoint for one shareId, with
 * pull-to-refresh, loading on scroll to the bottom, and tap-to-open UserActivity. pageNo is the
 * shared paging state: refreshPage resets it to 1 and each non-empty successful reply advances it.
 * The reply listener also discards replies whose page no longer matches. The loading flag keeps
 * scroll-triggered loads from overlapping a request in flight. Every success or error path ends
 * the pull animation and dismisses the loading view.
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
import com.tellenor.crossd.component.MyApplication;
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

public class PraiseActivity extends BaseActivity implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {
    private static final String TAG = "PraiseActivity";
    private LoadingView loadingView;
    private PtrFrameLayout mPtrFrameLayout;
    private ListView mPullRefreshListView;
    private List<User> userList = new ArrayList<>();
    private UserListAdapter userListAdapter;
    /**
     * Next page to request, starting at 1. The offset sent is (pageNo - 1) * 50, so pageNo 3 asks
     * for rows 100 to 149.
     */
    private int pageNo = 1;
    /**
     * Index of the last visible row in ListView terms, which counts the header and footer rows.
     */
    private int lastVisibleIndex;
    /**
     * True from sending a request until its success or error callback runs.
     */
    private boolean loading;
    private int shareId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise);
        TextView textView = (TextView) findViewById(R.id.header_title);
        textView.setText(getResources().getString(R.string.list_favorite));
        View v = findViewById(R.id.left_action);
        v.setVisibility(View.VISIBLE);
        v.setOnClickListener(this);
        // Requires the launching intent to carry extras; a missing "shareId" key gives 0.
        shareId = getIntent().getExtras().getInt("shareId");
        initLoadingView();
        initListView();
        refreshPage();
    }

    private void initLoadingView() {
        this.loadingView = (LoadingView) findViewById(R.id.loading_view);
        this.loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        mPullRefreshListView = (ListView) findViewById(R.id.pull_to_refresh_list_view);
        mPullRefreshListView.setOnItemClickListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header occupies position 0, which is why onItemClick subtracts one; the footer adds
        // one more row after the users.
        mPullRefreshListView.addHeaderView(inflater.inflate(R.layout.cus_list_header, null));
        mPullRefreshListView.addFooterView(inflater.inflate(R.layout.cus_list_footer_tran, null));
        mPullRefreshListView.setOnScrollListener(this);
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(this, 15), 0, ImageUtil.dip2px(this, 10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // The refresh header stays at least 1000 ms and then takes 500 ms to close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        userListAdapter = new UserListAdapter(this, userList);
        mPullRefreshListView.setAdapter(this.userListAdapter);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list cannot scroll further up.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });

    }

    private void refreshPage() {
        pageNo = 1;
        loadFavoriteList();
    }

    private void loadFavoriteList() {
        loading = true;
        // The page number is captured at send time so the reply can tell whether a refresh has
        // reset pageNo since.
        final int page = pageNo;
        String path = "http://api.sample-app.example/praise/list/user";
        Map<String, String> params = new HashMap<>();
        params.put("offset", "" + (pageNo - 1) * 50);
        params.put("limit", "50");
        params.put("share_id", "" + shareId);
        // Needs a current user to be logged in when this runs.
        params.put("user_id", "" + MyApplication.getCurrentUser().id);
        BaseRequest baseRequest = new BaseRequest(Request.Method.GET, params);
        MyRequestQueue.addToRequestQueue(baseRequest.getRequest(path, new Response.Listener<String>() {
            @Override
            public void onResponse(final String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                Gson gson = new Gson();
                // A reply that is not a success, or an empty page, changes no rows and still falls
                // through to the cleanup below.
                if (ResponseHelper.isSuccess(response)) {
                    List<User> resultList = gson.fromJson(response, new TypeToken<List<User>>() {
                    }.getType());
                    // An empty page leaves pageNo unchanged, so the next scroll to the bottom asks
                    // for the same offset again.
                    if (resultList != null && resultList.size() > 0) {
                        // The list is cleared only once page 1 has arrived, so old rows stay
                        // visible during a refresh and are then replaced rather than appended to.
                        if (pageNo == 1) {
                            userList.clear();
                        }
                        userList.addAll(resultList);
                        pageNo++;
                        userListAdapter.notifyDataSetChanged();
                    }
                }
                // Run on success and on error alike, so the pull header closes and further scroll
                // loads are allowed again.
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(final VolleyError error) {
                VolleyExceptionHelper.helper(error);
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }), TAG);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // ListView adds the header and footer around the adapter, so its last row index is the
        // adapter count plus one. The check passes only while the footer is on screen: with 50
        // users the footer is row 51, and 51 > 50 triggers a load.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > userListAdapter.getCount() && !loading) {
            loadFavoriteList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // For example, first row 40 with 12 rows visible gives 51.
        lastVisibleIndex = firstVisibleItem + visibleItemCount - 1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header
        if (position > 0 && position <= userList.size()) {
            // The bound above excludes the footer row, which sits at userList.size() + 1 (51 with
            // 50 users); position p maps to list index p - 1.
            Intent intent = new Intent(this, UserActivity.class);
            intent.putExtra("userId", userList.get(position - 1).id);
            startActivity(intent);
        }
    }
}
