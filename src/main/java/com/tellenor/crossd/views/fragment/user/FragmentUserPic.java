/*
 * Shows a user's shared photos as a grid, loaded page by page from the share list service for the
 * user set with setUserId. loadShareList fetches one page of 50 shares, splits each share's
 * comma-separated image keys into imgUrls (the list the grid adapter reads), and advances pageNo.
 * refreshPage resets to page 1, so the next successful response replaces the list instead of
 * appending to it. Scrolling near the end while idle requests the next page, guarded by the
 * loading flag, and tapping a cell opens a full-screen preview over all loaded images.
 */
package com.tellenor.crossd.views.fragment.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.PicGridAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.util.ViewUtil;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.common.BaseFragment;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.lzy.ninegrid.ImageInfo;
import com.lzy.ninegrid.preview.ImagePreviewActivity;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;
import in.srain.cube.views.ptr.header.MaterialHeader;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FragmentUserPic extends BaseFragment implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = "FragmentUserPic";

    private View mainView;
    private LoadingView loadingView;

    private View emptyView;
    /**
     * Must be set before the view is first created, because that first onCreateView sends the
     * request with this value, which is 0 if never set.
     */
    private int userId;

    private PtrFrameLayout mPtrFrameLayout;
    private GridView gridView;
    private PicGridAdapter picListAdapter;

    /**
     * One-based page to request next. It advances only after a non-empty page arrives, so reaching
     * the end leaves it on the empty page.
     */
    private int pageNo = 1;
    /**
     * One past the last visible cell plus a margin of two, recomputed on every scroll.
     */
    private int lastVisibleIndex;
    /**
     * True from a request's start until its response or error handler runs, so scroll-triggered
     * loads do not overlap.
     */
    private boolean loading;

    /**
     * Each entry is one image key, not one share, so a share with three images fills three cells.
     */
    private List<String> imgUrls = new ArrayList<>();

    public void setUserId(int userId){
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_user_pic_list, container, false);
            setScreenName(TAG);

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
        emptyView = mainView.findViewById(R.id.empty_view);
        loadingView = (LoadingView)mainView.findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void initListView(){
        mPtrFrameLayout = (PtrFrameLayout) mainView.findViewById(R.id.material_style_ptr_frame);
        mPtrFrameLayout.disableWhenHorizontalMove(true);

        gridView = (GridView)mainView.findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);

        picListAdapter = new PicGridAdapter(getActivity(), imgUrls);
        gridView.setAdapter(picListAdapter);

        // header
        final MaterialHeader header = new MaterialHeader(getActivity());
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px(getActivity(), 15), 0, ImageUtil.dip2px(getActivity(), 10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        mPtrFrameLayout.setLoadingMinTime(1000);
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {

            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });

        // The fourth argument forwards scroll events to this fragment. That is how onScroll and
        // onScrollStateChanged get called, while image loading still pauses during scrolls and
        // flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    private void refreshPage(){
        // Resetting to page 1 makes the response clear imgUrls before adding, so a refresh
        // replaces the grid instead of extending it.
        pageNo = 1;
        loadShareList();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action: {
                Intent intent = new Intent(getActivity(), PhotoListActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        List<ImageInfo> imageInfo = new ArrayList<>();
        int imageNum = imgUrls.size();
        // Builds one ImageInfo per loaded image, all sharing the tapped cell's size and position.
        // CURRENT_ITEM then selects the tapped image, because grid positions match imgUrls
        // indexes.
        for(int i=0; i<imageNum; i++) {
            ImageInfo info = new ImageInfo();
            // The thumbnail is the same key with a query naming width and height 320; the large
            // image uses the bare key.
            info.thumbnailUrl = "http://image.appservice.example/" + imgUrls.get(i) + "?imageView2/1/w/320/h/320";
            info.bigImageUrl = "http://image.appservice.example/" + imgUrls.get(i);

            info.imageViewWidth = view.getWidth();
            info.imageViewHeight = view.getHeight();

            int[] points = new int[2];
            view.getLocationInWindow(points);

            info.imageViewX = points[0];
            // The Y position is measured from the window top and reduced by the status bar height
            // from ViewUtil.
            info.imageViewY = points[1] - ViewUtil.getStatusHeight(getActivity());

            imageInfo.add(info);
        }

        Intent intent = new Intent(getActivity(), ImagePreviewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable(ImagePreviewActivity.IMAGE_INFO, (Serializable) imageInfo);
        bundle.putInt(ImagePreviewActivity.CURRENT_ITEM, position);
        intent.putExtras(bundle);
        getActivity().startActivity(intent);

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // 停止触摸滚动和fling时才发请求
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > picListAdapter.getCount() && !loading) {
            loadShareList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadShareList() {
        loading = true;
        // The page is captured so the response can tell whether a refresh reset pageNo while this
        // request was in flight.
        final int page = pageNo;

        String url = "http://api.appservice.example/share/list/user";
        Map<String, String> paramMap = new HashMap<>();
        // offset counts shares, not images: page 3 asks for shares 100 to 149.
        paramMap.put("offset", (pageNo - 1) * 50 + "");
        paramMap.put("limit", "50");
        paramMap.put("user_id", userId + "");
        paramMap.put("latitude", MyApplication.getCurrentUser().latitude + "");
        paramMap.put("longitude", MyApplication.getCurrentUser().longitude + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                // LOWER_CASE_WITH_UNDERSCORES maps JSON keys such as user_id onto Java fields such
                // as userId.
                Gson gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();
                if (ResponseHelper.isSuccess(response)) {
                    List<Share> resultList = gson.fromJson(response, new TypeToken<List<Share>>(){}.getType());
                    if (resultList != null && resultList.size() > 0) {
                        // Page 1 replaces the list; later pages append to it.
                        if(pageNo == 1){
                            imgUrls.clear();
                        }
                        pageNo++;
                        for(Share share : resultList){
                            // imgs is a comma-joined key list; for example "a,b" adds two cells.
                            imgUrls.addAll(Arrays.asList(share.imgs.split(",")));
                        }
                        picListAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    } else {
                        // An empty later page means the end was reached and leaves the grid as it
                        // is. An empty first page clears the grid and shows the empty view.
                        if (pageNo == 1) {
                            imgUrls.clear();
                            picListAdapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }

                // Reached for a success and a non-success body alike, so the pull header, loading
                // flag and spinner are reset after any response for the current page.
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors leave imgUrls and pageNo unchanged, so the next scroll to the end retries
                // the same page.
                VolleyExceptionHelper.helper(error);

                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }), TAG);
    }

}
