/*
 * Shows the current user's shared photos in a grid that supports pull-to-refresh, paging on scroll
 * and a full-screen preview. Each page is fetched from the share list endpoint in blocks of 50
 * shares. The comma-separated image keys of each share are flattened into imgUrls, which is the
 * list the grid adapter displays. `pageNo` and `loading` are shared between the refresh handler,
 * the scroll listener and the response callback. `pageNo` decides the offset and whether a
 * response replaces the list or appends to it, and `loading` keeps a scroll from starting a second
 * request while one is in flight.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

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
import com.tellenor.crossd.views.common.BaseActivity;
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

/**
 * Registers itself as scroll, click and grid-item listener, so the same instance handles paging,
 * the back button and opening the preview.
 */
public class UserPicsActivity extends BaseActivity implements AbsListView.OnScrollListener, View.OnClickListener, AdapterView.OnItemClickListener {
    private final static String TAG = "UserPicsActivity";

    private PtrFrameLayout mPtrFrameLayout;
    private GridView gridView;
    private View emptyView;
    private PicGridAdapter picListAdapter;
    /**
     * The adapter is built on this same list object, so callers change it in place and then call
     * notifyDataSetChanged rather than replacing the reference.
     */
    private List<String> imgUrls = new ArrayList<>();
    /**
     * The next page to request, starting at 1; it only goes up after a non-empty page arrives.
     */
    private int pageNo = 1;
    private LoadingView loadingView;
    private boolean loading;
    /**
     * The position just past the last visible cell, plus 2, updated on every scroll.
     */
    private int lastVisibleIndex;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_pic_list);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.photo_bucket));

        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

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

        gridView = (GridView) findViewById(R.id.grid_view);
        gridView.setOnItemClickListener(this);
        //set adapter for gridview
        picListAdapter = new PicGridAdapter(this, imgUrls);
        gridView.setAdapter(picListAdapter);

        // header
        final MaterialHeader header = new MaterialHeader(this);
        int[] colors = {getResources().getColor(R.color.colorPrimary)};
        header.setColorSchemeColors(colors);
        header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        header.setPadding(0, ImageUtil.dip2px( this, 15), 0, ImageUtil.dip2px(this, 10));
        header.setPtrFrameLayout(mPtrFrameLayout);

        //pause image loading while scrolling

        mPtrFrameLayout.setLoadingMinTime(1000);
        // The refresh header stays visible for at least 1000 ms even if the response is faster,
        // then takes 500 ms to close.
        mPtrFrameLayout.setDurationToCloseHeader(500);
        mPtrFrameLayout.setHeaderView(header);
        mPtrFrameLayout.addPtrUIHandler(header);
        mPtrFrameLayout.setPtrHandler(new PtrHandler() {
            @Override
            public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
                // A pull starts a refresh only when the grid is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refreshPage();
            }
        });

        // This activity is passed as the wrapped listener, so onScroll and onScrollStateChanged
        // still run while image loading is paused during scrolls and flings.
        gridView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    private void refreshPage(){
        // Resetting to page 1 makes the next response clear the list rather than append to it.
        this.pageNo = 1;
        this.loadShareList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        List<ImageInfo> imageInfo = new ArrayList<ImageInfo>();

        int imageNum = imgUrls.size();
        for (int i = 0; i < imageNum; i++) {
            ImageInfo info = new ImageInfo();
            // The thumbnail URL adds a query asking for width and height 320; the full image uses
            // the bare key.
            info.thumbnailUrl = "http://image.app.example/" + imgUrls.get(i) + "?imageView2/1/w/320/h/320";
            info.bigImageUrl = "http://image.app.example/" + imgUrls.get(i);
            // Every entry gets the bounds of the tapped cell, not of its own cell.
            info.imageViewWidth = view.getWidth();
            info.imageViewHeight = view.getHeight();
            int[] points = new int[2];
            view.getLocationInWindow(points);
            info.imageViewX = points[0];
            // Subtracts the status bar height so the Y position is measured from below the status
            // bar.
            info.imageViewY = points[1] - ViewUtil.getStatusHeight(this);
            imageInfo.add(info);
        }

        Intent intent = new Intent(this, ImagePreviewActivity.class);
        Bundle bundle = new Bundle();
        // The cast relies on ArrayList being Serializable; position tells the preview which image
        // to open first.
        bundle.putSerializable(ImagePreviewActivity.IMAGE_INFO, (Serializable) imageInfo);
        bundle.putInt(ImagePreviewActivity.CURRENT_ITEM, position);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        //SCROLL_STATE_IDLE is 0, 停顿状态
        if (scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > picListAdapter.getCount() && !loading){
            this.loadShareList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadShareList() {
        this.loading = true;
        // Captures the page this request is for, so the callback can drop a response overtaken by
        // a refresh.
        final int page = pageNo;
        String url = "http://api.app.example/share/list/user";
        Map<String, String> paramMap = new HashMap<>();
        // Offset counts shares, not images: page 3 gives offset (3 - 1) * 50 = 100.
        paramMap.put("offset", "" + (this.pageNo - 1) * 50);
        paramMap.put("limit", "50");
        paramMap.put("user_id", "" + MyApplication.getCurrentUser().id);
        paramMap.put("latitude", "" + MyApplication.getCurrentUser().latitude);
        paramMap.put("longitude", "" + MyApplication.getCurrentUser().longitude);

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                if (ResponseHelper.isSuccess(response)) {
                    List<Share> resultList = gson.fromJson(response, new TypeToken<List<Share>>() {}.getType());
                    if (resultList != null && resultList.size() > 0) {
                        // On page 1 the old images are cleared only when the new results arrive,
                        // so the grid is never blank during a refresh.
                        if (pageNo == 1) imgUrls.clear();
                        pageNo++;
                        for (Share share : resultList) {
                            // One share can add several image keys; all of them are added in
                            // order.
                            imgUrls.addAll(Arrays.asList(share.imgs.split(",")));
                        }
                        picListAdapter.notifyDataSetChanged();
                        emptyView.setVisibility(View.GONE);
                    } else {
                        // An empty later page leaves pageNo unchanged, so the next scroll to the
                        // end asks for the same page again.
                        if (pageNo == 1) {
                            imgUrls.clear();
                            picListAdapter.notifyDataSetChanged();
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // Runs on both success and an unsuccessful response, closing the header and
                // allowing the next scroll-triggered load.
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }), TAG);
    }
}
