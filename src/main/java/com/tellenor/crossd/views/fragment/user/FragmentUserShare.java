/*
 * Shows one user's shares as a list that loads 50 at a time over Volley, with pull-to-refresh and
 * more pages fetched as the user scrolls near the end. onCreateView builds the view once and
 * starts the first load through refreshPage. Later pages come from the scroll callbacks, which
 * call loadShareList. The fields pageNo, loading and shareList are shared between the scroll
 * callbacks and the response listeners, and shareList also backs the adapter. setUserId has to be
 * called before the view is created, because the first request already sends userId.
 */
package com.tellenor.crossd.views.fragment.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.UserShareListAdapter;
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

public class FragmentUserShare extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FragmentUserShare";
    private View mainView, emptyView;
    private ListView listView;
    private PtrFrameLayout mPtrFrameLayout;
    private UserShareListAdapter shareListAdapter;
    private LoadingView loadingView;
    private List<Share> shareList = new ArrayList<>();
    /**
     * Next 1-based page to request; it moves forward only when a non-empty page arrives.
     */
    private int pageNo = 1;
    /**
     * Row position two past the last visible row, set on every scroll and compared with the
     * adapter count to decide when to load more.
     */
    private int lastVisibleIndex;
    /**
     * True while a request is in flight, so that idle scroll events do not start a second load;
     * both listeners clear it.
     */
    private boolean loading;
    private int userId;

    public void setUserId(int userId) {
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated and loaded only once, so when the fragment's view is created again
        // it keeps the list it already has and does not fetch again.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_user_share, container, false);
            setScreenName(TAG);
            initLoadingView();
            initListView();
            refreshPage();
        }
        // A view can have only one parent, so the cached view is removed from its old container
        // before it is returned for reuse.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    private void initLoadingView() {
        emptyView = mainView.findViewById(R.id.empty_view);
        loadingView = (LoadingView) mainView.findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout) mainView.findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);
        listView = (ListView) mainView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);
        shareListAdapter = new UserShareListAdapter(getActivity(), shareList);
        listView.setAdapter(shareListAdapter);
        MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(getActivity(), 15), 0, ImageUtil.dip2px(getActivity(), 10));
        header.setPtrFrameLayout(mPtrFrameLayout);
        // The refresh header stays visible for at least one second and then takes half a second to
        // close.
        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the list is already scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });
        // Image loading pauses while the list scrolls or flings, and the scroll events are still
        // passed on to this fragment's onScroll and onScrollStateChanged.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    private void refreshPage() {
        // The response listener clears the old rows only when pageNo is 1, so they stay on screen
        // until the first page comes back.
        pageNo = 1;
        loadShareList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action:
                Intent intent = new Intent(getActivity(), PhotoListActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), ShareActivity.class);
        Bundle bundle = new Bundle();
        bundle.putInt("shareId", shareList.get(position).id);
        // The image count is the number of comma-separated entries in imgs; for example,
        // "a.jpg,b.jpg" gives 2.
        bundle.putInt("imgNum", shareList.get(position).imgs.split(",").length);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: with 50 rows, first visible row 40 and 9 rows visible, lastVisibleIndex is 51,
        // which is more than 50, so the next page loads once scrolling stops.
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > shareListAdapter.getCount() && !loading) {
            loadShareList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadShareList() {
        loading = true;
        // The page is captured so that the response can tell whether a refresh has reset pageNo in
        // the meantime.
        final int page = pageNo;
        final String url = "http://api.app.example/share/list/user";
        final Map<String, String> paramMap = new HashMap<>();
        // The offset counts the rows skipped, so page 3 asks for rows starting at 100.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        paramMap.put("user_id", userId + "");
        paramMap.put("latitude", MyApplication.getCurrentUser().latitude + "");
        paramMap.put("longitude", MyApplication.getCurrentUser().longitude + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                // JSON keys in snake case map to camelCase fields, so user_name fills a field
                // named userName.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                if (ResponseHelper.isSuccess(response)) {
                    List<Share> resultList = gson.fromJson(response, new TypeToken<List<Share>>() {
                    }.getType());
                    if (resultList != null && resultList.size() > 0) {
                        // The first page replaces the list and later pages are added to its end.
                        if (pageNo == 1) {
                            shareList.clear();
                        }
                        // pageNo does not move after an empty page, so the next scroll asks for
                        // the same page again.
                        pageNo += 1;
                        shareList.addAll(resultList);
                        shareListAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    } else {
                        // An empty later page keeps the rows already shown; only an empty first
                        // page clears the list and shows the empty view.
                        if (pageNo == 1) {
                            shareList.clear();
                            shareListAdapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    Toast.makeText(getActivity(), ResponseHelper.getErrorResponse(response).message, Toast.LENGTH_SHORT).show();
                }
                // A stale response returns before reaching this cleanup, which leaves it to the
                // newer request that is running.
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors show a toast matched to the error type and then run the same cleanup as a
                // success.
                VolleyExceptionHelper.helper(error);
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        };
        StringRequest stringRequest = request.getRequest(url, listener, errorListener);
        MyRequestQueue.addToRequestQueue(stringRequest, TAG);
    }
}
