/*
 * Shows a user's profile header (avatar, nickname, following, follower and praise counts) above
 * three pager tabs of user fragments. It also lets the current user follow or unfollow that user
 * and start a private chat. `onCreate` reads the user id from the intent first because every
 * fragment and request needs it. After that it builds the fragments, the pager and the tabs in
 * that order, then loads the user details. The follow button is updated before the server answers,
 * and `isMaster` keeps the last confirmed follow state. When a follow request fails, the button
 * text is put back from `isMaster`.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.FragmentViewPagerAdapter;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.common.BaseFragmentActivity;
import com.tellenor.crossd.views.fragment.user.FragmentUserPic;
import com.tellenor.crossd.views.fragment.user.FragmentUserProfile;
import com.tellenor.crossd.views.fragment.user.FragmentUserShare;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class UserActivity extends BaseFragmentActivity implements View.OnClickListener{
	private static final String TAG="UserActivity";
	
	private ImageView avatarView;
	private TextView nicknameView;
	private TextView attentionCountView;
	private TextView fansCountView;
	private TextView praiseCountView;
	
	private FragmentViewPagerAdapter mPagerAdapter;
	private PagerSlidingTabStrip tabs;
    private ViewPager viewPager;
    private List<String> titleList;
    private List<Fragment> fragmentList;
    
    private FragmentUserProfile fragmentUserProfile;
    private FragmentUserShare fragmentUserShare;
    private FragmentUserPic fragmentUserPic;
    
	/**
	 * Id of the user being shown; a missing intent extra gives 0.
	 */
	private int userId;
	/**
	 * Last follow state confirmed by the server: set from the user details response and changed
	 * only by a successful follow or unfollow.
	 */
	private boolean isMaster=false;
	
	private TextView actionAttentionView;
	private TextView actionImView;
	/**
	 * Stays null until the details response arrives; the chat action does nothing until then
	 * because it needs the nickname.
	 */
	private User user;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user);
		
		avatarView=(ImageView)findViewById(R.id.avatar);
		nicknameView=(TextView)findViewById(R.id.nickname);
		attentionCountView=(TextView)findViewById(R.id.attention_count);
		fansCountView=(TextView)findViewById(R.id.fans_count);
		praiseCountView=(TextView)findViewById(R.id.praise_count);
		findViewById(R.id.master_area).setOnClickListener(this);
		findViewById(R.id.slave_area).setOnClickListener(this);
		findViewById(R.id.praise_area).setOnClickListener(this);
		findViewById(R.id.left_action).setOnClickListener(this);
		actionAttentionView=(TextView)findViewById(R.id.action_attention);
		actionAttentionView.setOnClickListener(this);
		actionImView=(TextView)findViewById(R.id.action_im);
		actionImView.setOnClickListener(this);
		
		userId=this.getIntent().getIntExtra("userId",0);
		
		// This order matters: the pager adapter needs the fragment and title lists, and
		// `setupTabs` configures the `tabs` field that `setupPager` assigns.
		setupFragments();
		setupPager();
		setupTabs();
		loadUserInfo(userId);
	}
	
	public void setupFragments() {
        // The three titles are added in the same order as the three fragments below, and both
        // lists go to the pager adapter together.
        titleList = new ArrayList<>();
        titleList.add("主页");
        titleList.add("动态");
        titleList.add("相册");

        fragmentList = new ArrayList<>();
        
        this.fragmentUserProfile=new FragmentUserProfile();
        this.fragmentUserProfile.setUserId(this.userId);
        this.fragmentUserShare=new FragmentUserShare();
        this.fragmentUserShare.setUserId(this.userId);
        this.fragmentUserPic=new FragmentUserPic();
        this.fragmentUserPic.setUserId(this.userId);
        
        fragmentList.add(this.fragmentUserProfile);
        fragmentList.add(this.fragmentUserShare);
        fragmentList.add(this.fragmentUserPic);        
    }
	
	private void setupPager(){
        tabs = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        
        mPagerAdapter =new FragmentViewPagerAdapter(this.getSupportFragmentManager(), fragmentList, titleList);
        viewPager.setAdapter(mPagerAdapter);
        
        tabs.setViewPager(viewPager);
	}
	
	private void setupTabs(){
		// Dimensions convert through the display metrics; at a density of 2 the 0.5dp underline is
		// 1px, the 1.5dp indicator 3px, and 14sp text 28px.
		DisplayMetrics dm = getResources().getDisplayMetrics();
        //设置Tab是自动填充满屏幕的
        tabs.setShouldExpand(true);
        //设置Tab的分割线是透明的
        tabs.setDividerColor(Color.TRANSPARENT);
        //设置Tab底部线的高度
        tabs.setUnderlineHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0.5f, dm));
        //设置Tab Indicator的高度
        tabs.setIndicatorHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f, dm));
        //设置Tab标题文字的大小
        tabs.setTextSize((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, dm));
        //设置Tab Indicator的颜色(强调色)
        tabs.setIndicatorColor(this.getResources().getColor(R.color.colorPrimary));
        //取消点击Tab时的背景色
        tabs.setTabBackground(0);
	}
	
	private void loadUserInfo(int userId){
		String url="http://api.sharing.example/user/detail/user";
		Map<String,String> paramMap=new HashMap<>();
		paramMap.put("id",""+userId);
		// The current user's id goes along with the viewed id, and the response's `masterId`
		// decides the follow button state.
		paramMap.put("user_id",""+MyApplication.getCurrentUser().id);
		BaseRequest request=new BaseRequest(Request.Method.GET,paramMap);
		MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				Gson gson=new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
				if(ResponseHelper.isSuccess(response)){
					User result=gson.fromJson(response, User.class);
					if(result!=null){
						user = result;
						// With an empty avatar no image is requested, so the view keeps whatever
						// it showed before.
						if(StringUtil.isNotEmpty(result.avatar)){
							ImageLoader.getInstance().displayImage("http://image.sharing.example/"+result.avatar, avatarView, MyApplication.imageDisplayOptions);
						}
						nicknameView.setText(result.nickname);
						attentionCountView.setText(""+result.masterCount);
						fansCountView.setText(""+result.slaveCount);
						praiseCountView.setText(""+result.praiseCount);
						// A positive `masterId` puts the page into the followed state; anything
						// else shows the follow button in primary colours.
						if(result.masterId>0) {
							isMaster=true;
							actionAttentionView.setText("已关注");
						}else{
							isMaster=false;
							actionAttentionView.setText("+ 关注");
							actionAttentionView.setTextColor(getResources().getColor(R.color.white));
							actionAttentionView.setBackgroundResource(R.color.colorPrimary);
						}
					}
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyExceptionHelper.helper(error);				
			}
		}),TAG);	
	}
	
	/**
	 * A `flag` of true posts to the follow endpoint and false to the unfollow endpoint; the button
	 * text has already been changed by the caller.
	 */
	private void doAttention(final boolean flag){
		String url="http://api.sharing.example/friendship/follow";//关注
		if(!flag){
			url="http://api.sharing.example/friendship/unfollow";//取消关注
		}
		Map<String,String> paramMap=new HashMap<>();
		// The current user is sent as `slave_id` and the viewed user as `master_id`.
		paramMap.put("slave_id",""+ MyApplication.getCurrentUser().id);
		paramMap.put("master_id",""+userId);
		BaseRequest request=new BaseRequest(Request.Method.POST,paramMap);
		MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				if(ResponseHelper.isSuccess(response)) {
					// Only a successful response moves `isMaster` to the requested state.
					isMaster=flag;
				}else{
					// On a rejected request `isMaster` is unchanged, so the text goes back to the
					// state before the tap.
					Toast.makeText(UserActivity.this, "糟糕，系统好像有问题了", Toast.LENGTH_SHORT).show();
					actionAttentionView.setText(isMaster?"已关注":"+ 关注");
				}
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				VolleyExceptionHelper.helper(error);
				// Network errors restore the text the same way as a rejected response.
				actionAttentionView.setText(isMaster?"已关注":"+ 关注");
			}
		}),TAG);	
	}
	
	@Override
	public void onClick(View v) {
		Intent intent;
		Bundle bundle;
		switch (v.getId()) {
			case R.id.left_action:
				this.finish();
				break;
			case R.id.master_area:
				intent=new Intent();
				intent.setClass(this, MasterListActivity.class);
				bundle=new Bundle();
				bundle.putInt("userId", this.userId);
				intent.putExtras(bundle); 
				startActivity(intent);
				break;
			case R.id.slave_area:
				intent=new Intent();
				intent.setClass(this, SlaveListActivity.class);
				bundle=new Bundle();
				bundle.putInt("userId", this.userId);
				intent.putExtras(bundle); 
				startActivity(intent);
				break;
			case R.id.praise_area:
				intent=new Intent();
				intent.setClass(this, PraiseListActivity.class);
				bundle=new Bundle();
				bundle.putInt("userId", this.userId);
				intent.putExtras(bundle); 
				startActivity(intent);
				break;
			case R.id.action_attention:
				// Following oneself is refused before any request or button change.
				if(this.userId==MyApplication.getCurrentUser().id){
					Toast.makeText(this, "不能关注自己", Toast.LENGTH_SHORT).show();
					return ;
				}
				// The button flips at once to the state the request is about to ask for;
				// `doAttention` reverts the text if the request fails.
				if(!isMaster){
					actionAttentionView.setText("已关注");
				}else{
					actionAttentionView.setText("+ 关注");
					actionAttentionView.setTextColor(getResources().getColor(R.color.white));
					actionAttentionView.setBackgroundResource(R.color.colorPrimary);
				}
				// `isMaster` is still the old state here, so this asks for the opposite of it:
				// follow when not following, unfollow when following.
				doAttention(!isMaster);
				break;
			case R.id.action_im:
				if(this.userId==MyApplication.getCurrentUser().id){
					Toast.makeText(this, "不能自言自语", Toast.LENGTH_SHORT).show();
					return ;
				}
				// The chat needs the nickname from the loaded user and a RongIM instance; if
				// either is null the tap does nothing.
				if(user !=null){
					if(RongIM.getInstance()!=null)
						RongIM.getInstance().startPrivateChat(this, ""+this.userId, user.nickname);
				}
				break;
		}
	}
	
}
