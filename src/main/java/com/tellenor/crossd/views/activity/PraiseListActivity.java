/*
 * Shows a paged, pull-to-refresh list of praises for the user whose id comes in the launching
 * intent's extras, and opens the related share when a row is tapped. onCreate wires the views and
 * asks for page 1. loadPraiseList sends a GET for 50 rows at a time. Its reply either replaces the
 * list (page 1) or appends to it, then advances pageNo. Pull-to-refresh and scrolling near the
 * bottom both call loadPraiseList, and the loading flag stops the scroll trigger while a request
 * is in flight.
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
import com.tellenor.crossd.adapter.PraiseListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.entity.Praise;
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

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PraiseListActivity extends BaseActivity
    implements AbsListView.OnScrollListener, AdapterView.OnItemClickListener {

  private static final String TAG = "PraiseListActivity";

  private View emptyView;
  private LoadingView loadingView;
  private PraiseListAdapter praiseListAdapter;
  /**
   * Set when a request is sent and cleared by either response listener; onScrollStateChanged won't
   * ask for another page while it is true.
   */
  private boolean loading;
  private ListView listView;
  /**
   * Index one past the last visible row, plus 2; it is recomputed on every scroll and compared
   * with the adapter's count.
   */
  private int lastVisibleIndex;
  private List<Praise> praiseList = new ArrayList<Praise>();
  /**
   * Next page to request, starting at 1. It advances only after a non-empty page arrives, so an
   * empty or failed page is asked for again on the next trigger.
   */
  private int pageNo = 1;
  private PtrFrameLayout mPtrFrameLayout;
  private int userId;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_praise_list);

    // 设置标题
    TextView titleView = (TextView) findViewById(R.id.header_title);
    titleView.setText(getResources().getString(R.string.praise_to_me));
    View backView = findViewById(R.id.left_action);
    backView.setVisibility(View.VISIBLE);
    backView.setOnClickListener(this);
    View rightView = findViewById(R.id.right_action);
    rightView.setVisibility(View.GONE);

    Bundle bundle = this.getIntent().getExtras();
    userId = bundle.getInt("userId");

    initLoadingView();

    initListView();

    // Asks for page 1; the loading view shown in initLoadingView stays up until this first request
    // answers or fails.
    refreshPage();
  }

  private void initLoadingView() {

    emptyView = findViewById(R.id.empty_view);
    loadingView = (LoadingView) findViewById(R.id.loading_view);
    loadingView.show();
  }

  private void initListView() {

    // 初始化列表
    mPtrFrameLayout = (PtrFrameLayout) findViewById(R.id.material_style_ptr_frame);
    mPtrFrameLayout.disableWhenHorizontalMove(true);
    listView = (ListView) findViewById(R.id.list_view);
    listView.setOnItemClickListener(this);

    praiseListAdapter = new PraiseListAdapter(this, praiseList);
    listView.setAdapter(praiseListAdapter);

    // header
    final MaterialHeader header = new MaterialHeader(this);
    int[] colors = { getResources().getColor(R.color.colorPrimary) };
    header.setColorSchemeColors(colors);
    header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    header.setPadding(0, ImageUtil.dip2px(this, 15), 0, ImageUtil.dip2px(this, 10));
    header.setPtrFrameLayout(mPtrFrameLayout);

    // The refresh header stays up for at least 1000 ms even if the reply is quicker, then takes
    // 500 ms to close.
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

    // PauseOnScrollListener pauses image loading while scrolling and flinging, and forwards each
    // scroll callback to this activity, which is how onScroll and onScrollStateChanged are
    // reached.
    listView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
  }

  private void refreshPage(){

    // Resetting to 1 makes the next reply replace the list rather than append to it, and causes a
    // reply still pending for an older page to be dropped.
    pageNo = 1;
    loadPraiseList();
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    Intent intent = new Intent();
    intent.setClass(this, ShareActivity.class);
    Bundle bundle = new Bundle();
    // Rows map one to one onto praiseList because no header or footer is added here; the praise's
    // shareId is what gets passed on.
    bundle.putInt("shareId", praiseList.get(position).shareId);
    intent.putExtras(bundle);
    startActivity(intent);
  }

  /**
   * Loads the next page once scrolling stops with one of the last two rows on screen. With 50
   * items, first 46 and 3 visible gives 46 + 3 + 2 = 51 > 50, which triggers a load; first 45
   * gives exactly 50, which does not.
   */
  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {

    // 判断滚动到底部
    if(scrollState == SCROLL_STATE_IDLE && lastVisibleIndex > praiseListAdapter.getCount() && !loading){

      loadPraiseList();
    }
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    lastVisibleIndex = firstVisibleItem + visibleItemCount + 2;
  }

  private void loadPraiseList() {

    loading = true;
    final int page = pageNo;

    String url = "http://api.sample-app.example/praise/list/my";

    // 设置分页参数
    int offset = (pageNo - 1) * 50;
    // Each page is 50 rows, so page 3 asks for offset 100, limit 50.
    int limit = 50;
    Map<String, String> paramMap = new HashMap<String, String>();
    paramMap.put("offset", "" + offset);
    paramMap.put("limit", "" + limit);
    paramMap.put("user_id", "" + userId);

    BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);

    MyRequestQueue.addToRequestQueue(
        request.getRequest(url, new Response.Listener<String>() {
          @Override
          public void onResponse(String response) {
            // Example: page 3 is in flight when a pull sets pageNo back to 1; the page-3 reply
            // sees 3 != 1 and is ignored, so its rows aren't appended to the fresh list.
            if (page != pageNo) return; // a refresh has started since this page was asked for

            // Underscore naming maps JSON keys such as share_id onto camelCase fields such as
            // shareId.
            Gson gson = new GsonBuilder()
                .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create();
            if(ResponseHelper.isSuccess(response)){

              Type type = new TypeToken<List<Praise>>(){}.getType();
              List<Praise> resultList = gson.fromJson(response, type);
              if(resultList != null && resultList.size() > 0){

                if(pageNo == 1){

                  praiseList.clear();
                }

                pageNo++;
                praiseList.addAll(resultList);
                praiseListAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.GONE);
              }else if (pageNo == 1){

                // An empty page 1 clears the old rows and shows the empty view; an empty later
                // page leaves the list and pageNo untouched.
                praiseList.clear();
                praiseListAdapter.notifyDataSetChanged();
                emptyView.setVisibility(View.VISIBLE);
              }
            }
            // Runs for every reply to the current page, successful or not. It closes the refresh
            // header, unlocks the scroll trigger and dismisses the first-load spinner.
            mPtrFrameLayout.refreshComplete();
            loading = false;
            loadingView.dismiss();
          }
        }, new Response.ErrorListener() {
          @Override
          public void onErrorResponse(VolleyError volleyError) {

            VolleyExceptionHelper.helper(volleyError);
            mPtrFrameLayout.refreshComplete();
            loading = false;
            loadingView.dismiss();
          }
        }), TAG);
  }

}
