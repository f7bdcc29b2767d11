/*
 * Shows the topic list with pull-to-refresh and load-more on scroll, opening a topic's detail
 * screen when a row is tapped. All loading goes through loadTopicList, which pages in blocks of 50
 * using pageNo; refreshPage resets pageNo to 1, and the first successful page after that replaces
 * the list instead of appending. The loading flag keeps the scroll handler from stacking requests,
 * and the response and error callbacks both finish the pull header, clear the flag and hide the
 * full-screen loading view.
 */
package com.tellenor.crossd.views.fragment;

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
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.TopicListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.entity.Topic;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.activity.TopicActivity;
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

public class FragmentTopic extends BaseFragment implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

    private static final String TAG = "FragmentTopic";

    private View mainView;
    private LoadingView loadingView;
    private PtrFrameLayout mPtrFrameLayout;
    private ListView listView;
    private TopicListAdapter topicListAdapter;

    private List<Topic> topicList = new ArrayList<>();
    /**
     * 1-based index of the next page to fetch; it advances only after a page returns rows.
     */
    private int pageNo = 1;
    private boolean loading;
    /**
     * Position just past the visible rows plus a margin of 2, compared against the adapter count
     * to detect the bottom.
     */
    private int lastVisibleIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_topic, container, false);

            TextView titleView = (TextView) mainView.findViewById(R.id.header_title);
            titleView.setText(getResources().getString(R.string.topic_title));

            setScreenName(TAG);

            initLoadingView();
            initListView();
            // The first load runs only when the view is first inflated; later visits reuse the
            // list already fetched.
            refreshPage();
        }

        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    private void initLoadingView() {
        loadingView = (LoadingView) mainView.findViewById(R.id.loading_view);
        // Stays up until the first response or error arrives.
        loadingView.show();
    }

    private void initListView() {
        mPtrFrameLayout = (PtrFrameLayout) mainView.findViewById(R.id.material_style_ptr_frame);
        // Horizontal drags are not taken as a pull-down gesture.
        mPtrFrameLayout.disableWhenHorizontalMove(true);

        listView = (ListView)mainView.findViewById(R.id.list_view);
        listView.setOnItemClickListener(this);

        topicListAdapter = new TopicListAdapter(getActivity(), topicList);
        listView.setAdapter(topicListAdapter);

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
                // Refresh may start only when the list is scrolled to its top.
                return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
            }

            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Old rows remain on screen until the new first page arrives and clears them.
                refreshPage();
            }
        });
        // Image loading pauses while the list is dragged or flung, and scroll events are passed on
        // to this fragment's own scroll methods.
        listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
    }

    private void refreshPage() {
        pageNo = 1;
        loadTopicList();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        intent.setClass(getActivity(), TopicActivity.class);

        Bundle bundle = new Bundle();
        // Position indexes topicList directly because no header rows are added to the list view.
        bundle.putInt("topicId", topicList.get(position).id);
        intent.putExtras(bundle);

        startActivity(intent);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example with 50 rows loaded: first visible 45 and 4 visible give 51, which exceeds 50,
        // so the next page loads once scrolling stops.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE &&
                lastVisibleIndex > topicListAdapter.getCount() && !loading) {
            // 判断滚动到底部
            loadTopicList();
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
    }

    private void loadTopicList() {
        loading = true;
        final int page = pageNo;
        String url = "http://api.sample-host.example/topic/list";

        Map<String, String> paramMap = new HashMap<String, String>();
        // Offset is derived from the page number: page 1 asks for rows 0 to 49, page 3 gives
        // offset 100.
        paramMap.put("offset", "" + (pageNo - 1) * 50);
        paramMap.put("limit", "50");

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (page != pageNo) return; // a refresh has started since this page was asked for
                Gson gson = new GsonBuilder().setFieldNamingPolicy(
                        FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                if (ResponseHelper.isSuccess(response)) {
                    // The body is parsed directly as a JSON array of topics, with snake_case keys
                    // mapped to camelCase fields.
                    List<Topic> resultList = gson.fromJson(response, new TypeToken<List<Topic>>() {
                    }.getType());
                    // An empty or missing page leaves pageNo and the list unchanged, so the next
                    // scroll to the bottom asks for the same offset again.
                    if (resultList != null && resultList.size() > 0) {
                        // Clearing happens here rather than in refreshPage, so a refresh that
                        // fails keeps the old rows visible.
                        if (pageNo == 1) {
                            topicList.clear();
                        }
                        pageNo++;
                        topicList.addAll(resultList);
                        topicListAdapter.notifyDataSetChanged();
                    }
                }
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure pageNo is not advanced, so the same page is requested again on the
                // next trigger.
                VolleyExceptionHelper.helper(error);
                mPtrFrameLayout.refreshComplete();
                loading = false;
                loadingView.dismiss();
            }
        }), TAG);
    }

}
