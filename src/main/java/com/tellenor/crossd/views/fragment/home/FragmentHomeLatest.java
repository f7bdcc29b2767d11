/*
 * Fetches Share entries from the server 50 at a time and shows them in a pull-to-refresh list that
 * grows as the user scrolls to the bottom. onCreateView creates the views once and calls
 * refreshPage for page 1. A pull gesture restarts from page 1, and an idle scroll near the end
 * requests the next page through loadShareList. pageNo, loading and shareList are shared between
 * those triggers and the Volley callbacks, which replace or append rows and close the loading
 * indicators. Tapping a row opens ShareActivity with that share's id in a Bundle.
 */
package com.tellenor.crossd.views.fragment.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.ShareListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.activity.ShareActivity;
import com.tellenor.crossd.views.common.BaseFragment;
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

public class FragmentHomeLatest extends BaseFragment implements
        AbsListView.OnScrollListener, View.OnClickListener,
        AdapterView.OnItemClickListener {

    /**
     * Used as the screen name and as the tag the requests are queued under.
     */
    private static final String TAG = "FragmentUserShare";

    /**
     * The root view is created once and reused, so the list keeps its loaded pages across view
     * recreation.
     */
    private View mainView;
    private PtrFrameLayout mPtrFrameLayout;
    private ListView listView;
    private ShareListAdapter shareListAdapter;
    /**
     * The adapter reads from this same list, so the callback mutates it in place and then notifies
     * the adapter.
     */
    private List<Share> shareList = new ArrayList<>();
    /**
     * pageNo is the 1-based page to request next and grows by one for each non-empty page
     * received; lastVisibleIndex holds the end estimate from the latest onScroll.
     */
    private int lastVisibleIndex, pageNo = 1;
    private LoadingView loadingView;
    /**
     * Guards scroll-to-end paging: while it is true, idle scroll events do not start a request.
     * refreshPage starts one regardless.
     */
    private boolean loading;
    private View emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The first call inflates, finds the views, wires the list and starts the first request;
        // later calls skip all of this.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_home_latest,
                    container, false);
            setScreenName(TAG);
            initLoadingView();
            initListView();
            refreshPage();
        }
        // Android does not allow a view to have two parents, so the cached root is detached from
        // any earlier container before being returned.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    /**
     * emptyView and loadingView are looked up here; the loading view is shown until the first
     * request completes or fails.
     */
    private void initLoadingView() {
        emptyView = mainView.findViewById(R.id.empty_view);
        loadingView = (LoadingView) mainView.findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout) mainView
                .findViewById(R.id.material_style_ptr_frame);
        // Horizontal moves do not start a pull, so sideways swipes reach other views.
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        listView = (ListView) mainView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        shareListAdapter = new ShareListAdapter(getActivity(), shareList);
        listView.setAdapter(shareListAdapter);

        // The header uses the primary color, spans the full width and has 15dp top and 10dp bottom
        // padding converted to pixels.
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(getActivity(), 15), 0,
                ImageUtil.dip2px(getActivity(), 10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // The refresh header stays visible at least 1000 ms even if the reply comes sooner, and
        // closes over 500 ms.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        // As a UI handler the header follows the frame's pull, refresh and complete states.
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame,
                                             View content, View header) {
                // Pulling only begins a refresh when the list is at its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame,
                        content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });

        // Image loading is paused while scrolling and flinging; this fragment is passed along so
        // its scroll callbacks keep firing.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    /**
     * Page 1 means offset 0, and a non-empty reply then clears the old rows before adding new
     * ones.
     */
    private void refreshPage() {
        pageNo = 1;
        loadShareList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action:
                Intent intent = new Intent(getActivity(),
                        PhotoListActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The id goes in a Bundle under "shareId" as an int; position indexes shareList directly
        // because the list has no header views.
        Intent intent = new Intent();
        intent.setClass(getActivity(), ShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shareId", shareList.get(position).id);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Triggers only after scrolling has stopped, once the end estimate exceeds the adapter's
        // count and no request is running.
        if (scrollState == SCROLL_STATE_IDLE
                && lastVisibleIndex > shareListAdapter.getCount() && !loading)
            // 滑动到底
            loadShareList();
    }

    /**
     * Example: 5 rows visible from position 44 give 51; with 50 rows that is past the count, so
     * the next page loads when row 48 of 49 shows.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // 存储最后可见的item的index
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadShareList() {
        loading = true;
        // Snapshot of pageNo for this request, checked in the callback against the current value.
        final int page = pageNo;
        String url = "https://api.app.example/share/list";
        Map<String, String> paramMap = new HashMap<>();
        // Offset is (pageNo - 1) × 50 with limit 50: page 1 reads rows 0 to 49 and page 2 reads 50
        // to 99.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        // Each request carries the current user's id and coordinates read from MyApplication.
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
        paramMap.put("latitude", MyApplication.getCurrentUser().latitude + "");
        paramMap.put("longitude", MyApplication.getCurrentUser().longitude
                + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (page != pageNo) return; // a refresh has started since this page was asked for
                        // Maps JSON keys written with underscores to the Java fields of Share, so
                        // foo_bar fills fooBar.
                        Gson gson = new GsonBuilder()
                                .setFieldNamingPolicy(
                                        FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                .create();
                        if (ResponseHelper.isSuccess(response)) {
                            // When ResponseHelper.isSuccess accepts the reply, the whole body is
                            // parsed as a JSON array of Share.
                            List<Share> resultList = gson.fromJson(response,
                                    new TypeToken<List<Share>>() {
                                    }.getType());
                            // A null or empty list skips this branch; only for page 1 does it then
                            // clear the rows.
                            if (resultList != null && resultList.size() > 0) {
                                // Page 1 replaces the previous rows; an empty page 1 clears them below.
                                if (pageNo == 1)
                                    shareList.clear();
                                // pageNo advances only after rows arrive, so after an empty later
                                // page the next scroll asks for the same offset.
                                pageNo++;
                                shareList.addAll(resultList);
                                shareListAdapter.notifyDataSetChanged();
                                emptyView.setVisibility(View.GONE);
                            } else if (pageNo == 1) {
                                shareList.clear();
                                shareListAdapter.notifyDataSetChanged();
                                emptyView.setVisibility(View.VISIBLE);
                            }
                        }
                        // Runs for every non-stale reply, whatever its content, so the header
                        // closes, paging is unlocked and the first-load view is dismissed.
                        mPtrFrameLayout.refreshComplete();
                        loading = false;
                        loadingView.dismiss();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Errors leave the rows and pageNo untouched; the header and loading view
                        // still close and loading is cleared.
                        VolleyExceptionHelper.helper(error);
                        mPtrFrameLayout.refreshComplete();
                        loading = false;
                        loadingView.dismiss();
                    }
                }), TAG);
    }
}
