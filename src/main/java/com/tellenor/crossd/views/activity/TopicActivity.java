/*
 * Shows one topic with its header details and a paged list of its shares, refreshed by pull-down
 * and extended by scrolling near the end. `refreshPage` requests the topic details and page 1 of
 * shares together; the two responses arrive independently and fill the header and the list.
 * `pageNo`, `loading` and `shareList` are shared by the request callbacks and the scroll
 * callbacks. Those scroll callbacks reach the activity only through the `PauseOnScrollListener`
 * wrapper set at the end of `initListView`. Tapping a share opens `ShareActivity`, and the join
 * action opens `PhotoListActivity`, each with the relevant id.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.tellenor.crossd.adapter.ShareListAdapter;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.Topic;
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

public class TopicActivity extends BaseActivity implements AbsListView.OnScrollListener, View.OnClickListener,AdapterView.OnItemClickListener{
	
	private static final String TAG="TopicActivity";
	
	private View headerView;
	private ListView mListView;
	private ShareListAdapter shareListAdapter;
	/**
	 * Position just past the last visible row plus a margin of 2, recomputed on every `onScroll`
	 * and compared with the adapter count when scrolling stops.
	 */
	private int lastVisibleIndex;
	/**
	 * Backing list handed to the adapter; it is changed in place and followed by
	 * `notifyDataSetChanged`, so the list object itself is never replaced.
	 */
	private List<Share> shareList=new ArrayList<>();
	/**
	 * Set when a scroll-triggered page request starts and cleared by either callback of
	 * `loadShareList`.
	 */
	private boolean loading;
	/**
	 * Next page to request, starting at 1; it advances only after a non-empty page arrives.
	 */
	private int pageNo=1;
	/**
	 * Until the detail response arrives this holds only the id from the intent; afterwards it is
	 * the parsed response object.
	 */
	private Topic topic;
	private PtrFrameLayout mPtrFrameLayout;
	private LoadingView loadingView;
	
	private TextView titleView;
	private TextView descriptionView;
	private ImageView coverView;
	private TextView scanCountView;
	private TextView joinCountView;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topic_share_list);
		
		TextView titleView=(TextView)findViewById(R.id.header_title);
		titleView.setText(this.getResources().getString(R.string.topic));
		View backView=findViewById(R.id.left_action);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		
		findViewById(R.id.action_join).setOnClickListener(this);
		
		topic=new Topic();
		// A missing extra gives id 0, which is still sent in both requests.
		this.topic.id=this.getIntent().getIntExtra("topicId", 0);
		
		initLoadingView();
		initListView();
		// The loading view shown just before this stays up until the first share-list response or
		// error dismisses it.
		refreshPage();
	}
		
	private void initLoadingView() {
        this.loadingView=(LoadingView) this.findViewById(R.id.loading_view);
        this.loadingView.show();
    }
	
	private void initListView() {	
		mPtrFrameLayout=(PtrFrameLayout)this.findViewById(R.id.material_style_ptr_frame);
		mPtrFrameLayout.disableWhenHorizontalMove(true);
		
		mListView=(ListView)this.findViewById(R.id.list_view);
		
		headerView=LayoutInflater.from(this).inflate(R.layout.header_activity_topic_share_list,null,false);
		coverView=(ImageView)headerView.findViewById(R.id.topic_cover);
		descriptionView=(TextView)headerView.findViewById(R.id.description);
		titleView=(TextView)headerView.findViewById(R.id.title);
		scanCountView=(TextView)headerView.findViewById(R.id.scan_count);
		joinCountView=(TextView)headerView.findViewById(R.id.join_count);
		// The header takes list position 0, so share rows start at position 1; `onItemClick`
		// subtracts one for this.
		mListView.addHeaderView(headerView);
		
		// The footer sits after the last share, so the ListView has two rows more than the share
		// list.
		mListView.addFooterView(LayoutInflater.from(this).inflate(R.layout.cus_list_footer_tran, null));
		mListView.setOnItemClickListener(this);
		
		shareListAdapter=new ShareListAdapter(this,shareList);
		mListView.setAdapter(shareListAdapter);
		MaterialHeader header=new MaterialHeader(this);
		int[] colors={this.getResources().getColor(R.color.colorPrimary)};
		header.setColorSchemeColors(colors);
		header.setLayoutParams(new PtrFrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		header.setPadding(0, ImageUtil.dip2px(this,15), 0, ImageUtil.dip2px(this,10));
		header.setPtrFrameLayout(mPtrFrameLayout);
		// The pull-down header stays at least 1000 ms even when the refresh finishes sooner, then
		// takes 500 ms to close.
		mPtrFrameLayout.setLoadingMinTime(1000);
		mPtrFrameLayout.setDurationToCloseHeader(500);
		mPtrFrameLayout.setHeaderView(header);
		mPtrFrameLayout.addPtrUIHandler(header);
		
		mPtrFrameLayout.setPtrHandler(new PtrHandler() {
			@Override
			public boolean checkCanDoRefresh(PtrFrameLayout frame, View content,
					View header) {
				// Refresh is offered only when the list can be pulled down, that is, when it is
				// scrolled to its top.
				return PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
													
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				refreshPage();
			}
		});
		
		// The wrapper pauses image loading during scrolls and flings and forwards every scroll
		// event to this activity's `onScroll` and `onScrollStateChanged`.
		mListView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), true, true, this));
	}
	
	private void refreshPage(){
		loadTopic();
		// Resetting to 1 makes the next successful non-empty response replace the list instead of
		// appending to it.
		this.pageNo=1;
		this.loadShareList();
	}
	
	private void loadTopic(){
		String url="http://api.sharing.example/topic/detail";
		Map<String,String> paramMap=new HashMap<>();
		paramMap.put("id", ""+this.topic.id);
		BaseRequest request=new BaseRequest(Request.Method.GET,paramMap);
		MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				// Maps underscore JSON keys onto camel-case fields, for example `scan_count` to
				// `scanCount`.
				Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
				if(ResponseHelper.isSuccess(response)){
					// Replaces the placeholder topic, so later share requests read the id from
					// this parsed object.
					topic=gson.fromJson(response, Topic.class);
					ImageLoader.getInstance().displayImage("http://image.sharing.example/"+topic.img,coverView, MyApplication.imageDisplayOptions);
					descriptionView.setText(topic.description);
					titleView.setText(topic.title);
					scanCountView.setText(topic.scanCount+"来访");
					joinCountView.setText(topic.joinCount+"动态");
				}				
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyExceptionHelper.helper(error);				
			}
		}),TAG);	
	}
	
	private void loadShareList(){
		// Captured so the response can tell whether `pageNo` moved while this request was in
		// flight.
		final int page=pageNo;
		String url="http://api.sharing.example/share/list/topic";
		Map<String,String> paramMap=new HashMap<>();
		// Pages hold 50 items, so page 3 asks for offset (3-1)*50 = 100.
		paramMap.put("offset", ""+(this.pageNo-1)*50);
		paramMap.put("limit", "50");
		paramMap.put("user_id", ""+ MyApplication.getCurrentUser().id);
		// `loadTopic` is asynchronous, so this reads the id from whichever topic object is current
		// when the request is built.
		paramMap.put("topic_id", ""+this.topic.id);
		paramMap.put("latitude", ""+ MyApplication.getCurrentUser().latitude);
		paramMap.put("longitude", ""+ MyApplication.getCurrentUser().longitude);
		BaseRequest request=new BaseRequest(Request.Method.GET,paramMap);
		MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(page!=pageNo)return; // a refresh has started since this page was asked for
				Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
				if(ResponseHelper.isSuccess(response)){
					List<Share> resultList=gson.fromJson(response, new TypeToken<List<Share>>(){}.getType());
					// A null or empty page changes nothing: the list and `pageNo` stay as they
					// were, and a later scroll asks for the same page again.
					if(resultList!=null && resultList.size()>0){
						// Page 1 is only requested by a refresh, so the old rows are dropped here
						// and not before the request. A refresh that returns nothing therefore
						// keeps the old list.
						if(pageNo==1){
							shareList.clear();
						}
						pageNo++;
						shareList.addAll(resultList);
						shareListAdapter.notifyDataSetChanged();
					}				
				}
				// Both the success and the error path end the pull-down animation, clear `loading`
				// and hide the loading view.
				mPtrFrameLayout.refreshComplete();
				loading=false;
				loadingView.dismiss();
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				mPtrFrameLayout.refreshComplete();
				loading=false;
				loadingView.dismiss();
				VolleyExceptionHelper.helper(error);				
			}
		}),TAG);	
	}

	@Override
	public void onClick(View v) {
		// The click goes to `BaseActivity` first; in this switch only `action_join` has a case, so
		// the back view gets no action here.
		super.onClick(v);
		switch(v.getId()){
			case R.id.action_join:
				Intent intent=new Intent();
				intent.setClass(this, PhotoListActivity.class);
				Bundle bundle=new Bundle();
				bundle.putInt("topicId", this.topic.id);
				intent.putExtras(bundle);
				startActivity(intent);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Position 0 is the header and position size+1 is the footer, so only 1..size map to
		// shares; position 3 opens `shareList.get(2)`.
		if(position>0 && position<=shareList.size()){
			Intent intent=new Intent();
			intent.setClass(this, ShareActivity.class);
			Bundle bundle=new Bundle();
			bundle.putInt("shareId", this.shareList.get(position-1).id);
			intent.putExtras(bundle); 
			startActivity(intent);
		}		
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads the next page once scrolling stops near the end. With the first visible row at 45
		// and 6 rows visible, `lastVisibleIndex` is 53, which exceeds an adapter count of 50 and
		// triggers a request unless one is already running.
		if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE && lastVisibleIndex>shareListAdapter.getCount() && !loading){
			// prevent a second request for the same page while one is in flight
			loading=true;
			loadShareList();
		}		
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The +2 margin makes the check in `onScrollStateChanged` fire slightly before the real
		// end of the list.
		lastVisibleIndex=firstVisibleItem+visibleItemCount+2;
	}
	

}
