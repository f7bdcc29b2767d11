/*
 * Lists the users returned by the slaves endpoint for the master id passed in the intent, loaded
 * in pages of 50. The list refreshes on a pull and fetches the next page once scrolling stops with
 * the footer in view. refreshPage resets pageNo to 1 and calls loadSlaveList, and
 * onScrollStateChanged calls loadSlaveList to append. The response handler drops any reply whose
 * captured page no longer matches pageNo. The list has a header row at position 0 and a footer row
 * after the users, and both the scroll check and onItemClick allow for them.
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

public class SlaveListActivity extends BaseActivity implements AbsListView.OnScrollListener,AdapterView.OnItemClickListener {

    private static final String TAG = "SlaveListActivity";
    private ListView mPullRefreshListView;
    private UserListAdapter userListAdapter;
    private List<User> userList = new ArrayList<User>();
    private View emptyView;
    private PtrFrameLayout mPtrFrameLayout;
    private LoadingView loadingView;
    /**
     * Next page to request; it advances only after a non-empty page and is reset to 1 by
     * refreshPage.
     */
    private int pageNo = 1;
    private int lastVisibleIndex;
    /**
     * Set while a request is running, so a scroll stop does not start a second load.
     */
    private boolean loading;
    private int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_praise);
        //初始化顶部栏
        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.slave));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        // Bundle.getInt gives 0 if the "userId" extra is missing; the value is sent as master_id.
        userId = getIntent().getExtras().getInt("userId");
        initLoadingView();
        initListView();
        refreshPage();
    }

    private void initLoadingView(){
        emptyView = findViewById(R.id.empty_view);
        loadingView = (LoadingView)findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout)findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        mPullRefreshListView = (ListView)findViewById(R.id.pull_to_refresh_list_view);
        mPullRefreshListView.setOnItemClickListener(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        // The header takes list position 0, so user rows start at position 1, and the footer
        // follows the last user.
        mPullRefreshListView.addHeaderView(inflater.inflate(R.layout.cus_list_header, null));
        mPullRefreshListView.addFooterView(inflater.inflate(R.layout.cus_list_footer_tran, null));
        // This activity receives the scroll events that drive paging.
        mPullRefreshListView.setOnScrollListener(this);
        // header
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(this, 15), 0, ImageUtil.dip2px(this, 10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        userListAdapter = new UserListAdapter(this,userList);
        mPullRefreshListView.setAdapter(userListAdapter);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });
    }

    private void refreshPage(){
        pageNo = 1;
        loadSlaveList();
    }

    private void loadSlaveList(){
        loading = true;
        // Captured now so the response handler can tell whether a refresh has reset pageNo since
        // this request was sent.
        final int page = pageNo;
        String url = "http://api.app.example/friendship/slaves";
        Map<String, String> paramMap = new HashMap<String, String>();
        // Page 2 gives (2 - 1) * 50 = 50 rows to skip.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        paramMap.put("master_id", userId + "");
        BaseRequest baseRequest = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(baseRequest.getRequest(url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                // Plain Gson matches JSON keys to User field names exactly as spelled, with no
                // case conversion.
                Gson gson = new Gson();
                if (ResponseHelper.isSuccess(response)){

                    List<User> resultList = gson.fromJson(response,
                            new TypeToken<List<User>>() {
                            }.getType());
                    if (resultList != null && resultList.size() > 0) {
                        // Clearing waits until page 1 has arrived, so the previous rows stay
                        // visible while a refresh is running.
                        if (pageNo == 1)
                            userList.clear();
                        userList.addAll(resultList);
                        pageNo++;
                        userListAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    }else {
                        // An empty later page leaves the list and pageNo unchanged, so scrolling
                        // to the end again asks for the same offset.
                        if (pageNo == 1) {
                            userList.clear();
                            userListAdapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // These lines also run for an unsuccessful response, so the header closes and the
                // next scroll can load again.
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Resets the same state as the success path, so both pulling and paging work again
                // after a failure.
                VolleyExceptionHelper.helper(error);
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }), TAG);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Loads only when scrolling has stopped, the footer is in view and no request is running.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > userListAdapter.getCount() && !loading){
            loadSlaveList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // This is the list position of the last visible row, counting the header. With 50 users
        // the positions are header 0, users 1 to 50 and footer 51, so only a visible footer gives
        // 51, which exceeds an adapter count of 50.
        lastVisibleIndex = firstVisibleItem+visibleItemCount-1;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position 0 is the list header view
        if (position >= 1 && position<=userList.size()){
            // Positions 1 to userList.size() are user rows, and position - 1 turns the list
            // position into the userList index; the footer position is ignored.
            Intent intent = new Intent(this,UserActivity.class);
            intent.putExtra("userId",userList.get(position-1).id);
            startActivity(intent);
        }
    }
}
