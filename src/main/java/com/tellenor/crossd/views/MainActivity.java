/*
 * Runs the app's main screen: a five-tab host, a one-time desktop shortcut, an update check, one
 * location report to the server and the connection to the RongCloud IM service. In onCreate, the
 * tabs are built first, then the location client is started, then the IM token is requested.
 * MyLocationListener caches the first usable location result on the current user and posts it
 * through updateLocation. The IM token callback calls doConnectToRongYun, whose success handler
 * shows unread private-message counts as a badge on the message tab's view. Pressing back twice
 * within 2000 ms ends the whole process.
 */
package com.tellenor.crossd.views;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentTabHost;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.PreferencesWrapper;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.common.BaseFragmentActivity;
import com.tellenor.crossd.views.fragment.FragmentHome;
import com.tellenor.crossd.views.fragment.FragmentMessage;
import com.tellenor.crossd.views.fragment.FragmentTopic;
import com.tellenor.crossd.views.fragment.FragmentUser;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.umeng.analytics.MobclickAgent;
import com.umeng.update.UmengUpdateAgent;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;

import java.util.HashMap;
import java.util.Map;

/**
 * 主页面
 */
public class MainActivity extends BaseFragmentActivity implements View.OnClickListener {

    /**
     * Used both as the log tag and as the request-queue tag for the two server requests below.
     */
    private final String TAG = "MainActivity";

    private FragmentTabHost mTabHost;

    private LayoutInflater mLayoutInflater;

    /**
     * The tab indicator views are kept as fields; messageItemView is read again later by the IM
     * unread-count listener to show the badge.
     */
    private View homeItemView;
    private View messageItemView;
    private View topicItemView;
    private View cameraItemView;
    private View userItemView;
    /**
     * Assigned in onCreate before initView runs, because getTabItemView reads tab labels through
     * it; it is null until then.
     */
    private Resources res;    //界面选项卡文字

    /**
     * Time in milliseconds of the last back press that showed the exit prompt; it starts at 0, so
     * the first press always prompts.
     */
    private long lastClickTime;    //退出前次点击事件

    /**
     * Created in onCreate, stopped by the listener after the first accepted location result, and
     * stopped again in onDestroy.
     */
    public LocationClient mLocationClient = null;
    public BDLocationListener myListener = new MyLocationListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Must come before initView, which reads string resources through res.
        res =getResources();
        initView();

        // With only-Wi-Fi off, the update check runs on any network connection.
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        UmengUpdateAgent.update(this);

        findViewById(R.id.action_camera).setOnClickListener(this);

        PreferencesWrapper mPreferencesWrapper = new PreferencesWrapper(this);
        // isFirstStart defaults to true when it has never been written, so the shortcut is added
        // on the first launch and the stored false makes later launches skip it.
        if (mPreferencesWrapper.getBooleanValue("isFirstStart", true)) {
            addShortcutToDesktop();
            mPreferencesWrapper.setBooleanValueAndCommit("isFirstStart", false);
        }

        // 位置更新
        mLocationClient = new LocationClient(getApplicationContext());
        // The listener is registered before start() so that the first result is delivered to it.
        mLocationClient.registerLocationListener( myListener );
        initLocation();

        // Must follow initLocation, because setLocOption sets the interval, mode and extras that
        // start() uses.
        mLocationClient.start();

        // Both this request and the location report read MyApplication.getCurrentUser().id, so a
        // current user must already be cached when this activity starts.
        connectToRongYun();
    }

    @Override
    protected void onDestroy() {
        // 停止定位，监听器不再持有已销毁的界面
        mLocationClient.stop();
        super.onDestroy();
    }

    private void initView() {
        mLayoutInflater = LayoutInflater.from(this);

        mTabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Binds the tab content to the real_tab_content container; this must happen before any
        // addTab call.
        mTabHost.setup(this, getSupportFragmentManager(), R.id.real_tab_content);

//        Tab
        String home_tab = res.getString(R.string.home_tab);
        String message_tab = res.getString(R.string.message_tab);
        String topic_tab = res.getString(R.string.topic_tab);
        String user_tab = res.getString(R.string.user_tab);
        String camera_tab = res.getString(R.string.camera_tab);
        // camera_tab has no case in getTabItemView, so its indicator keeps the item_main_tab
        // layout's own text and image.
        homeItemView = getTabItemView(R.string.home_tab);
        messageItemView = getTabItemView(R.string.message_tab);
        cameraItemView = getTabItemView(R.string.camera_tab);
        topicItemView = getTabItemView(R.string.topic_tab);
        userItemView = getTabItemView(R.string.user_tab);

        TabHost.TabSpec homeTabSpec = mTabHost.newTabSpec(home_tab).setIndicator(homeItemView);
        TabHost.TabSpec messageTabSpec = mTabHost.newTabSpec(message_tab).setIndicator(messageItemView);
        TabHost.TabSpec cameraTabSpec = mTabHost.newTabSpec(camera_tab).setIndicator(cameraItemView);
        TabHost.TabSpec topicTabSpec = mTabHost.newTabSpec(topic_tab).setIndicator(topicItemView);
        TabHost.TabSpec userTabSpec = mTabHost.newTabSpec(user_tab).setIndicator(userItemView);

        // The order of the addTab calls fixes the child indices 0 to 4; the camera tab ends up at
        // index 2.
        mTabHost.addTab(homeTabSpec, FragmentHome.class, null);
        mTabHost.addTab(messageTabSpec, FragmentMessage.class, null);
        // The camera tab's content class is FragmentHome, but the listener set below replaces the
        // click handling of its indicator, so a tap opens PhotoListActivity instead of selecting
        // this tab.
        mTabHost.addTab(cameraTabSpec, FragmentHome.class, null);
        mTabHost.addTab(topicTabSpec, FragmentTopic.class, null);
        mTabHost.addTab(userTabSpec, FragmentUser.class, null);

        mTabHost.getTabWidget().setShowDividers(LinearLayout.SHOW_DIVIDER_NONE);

        // Index 2 must match the position of the camera addTab above; reordering the tabs means
        // changing this index.
        mTabHost.getTabWidget().getChildTabViewAt(2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, PhotoListActivity.class);
                startActivity(intent);
            }
        });

    }

    /**
     * Inflates one indicator per call and sets its label and selector icon from the given string
     * resource id; an id without a case returns the view unchanged.
     */
    private View getTabItemView(int menuText) {
        View view = mLayoutInflater.inflate(R.layout.item_main_tab, null);
        TextView textView = (TextView) view.findViewById(R.id.text_view);
        ImageView imageView = (ImageView) view.findViewById(R.id.image_view);
        switch (menuText)
        {
            case R.string.home_tab:
            {
                textView.setText(res.getString(R.string.home_tab));
                imageView.setImageResource(R.drawable.selector_home_tab_icon);
                break;
            }   case R.string.message_tab:
            {
                textView.setText(res.getString(R.string.message_tab));
                imageView.setImageResource(R.drawable.selector_message_tab_icon);
                break;
            }   case R.string.topic_tab:
            {
                textView.setText(res.getString(R.string.topic_tab));
                imageView.setImageResource(R.drawable.selector_topic_tab_icon);
                break;
            }
            case R.string.user_tab:
            {
                textView.setText(res.getString(R.string.user_tab));
                imageView.setImageResource(R.drawable.selector_user_tab_icon);
                break;
            }

        }
        return view;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_BACK){
            // Only the first event of a press is handled here; repeats from a held key fall
            // through to super.
            if(event.getRepeatCount()==0){
                /*判断上次点击事件小于2000，退出应用程序*/
                if(System.currentTimeMillis() - lastClickTime > 2000) {
                    Toast.makeText(getApplicationContext(), "再按一次退出Crossd", Toast.LENGTH_SHORT).show();
                    lastClickTime = System.currentTimeMillis();
                }else
                {
                    // The analytics agent is told before System.exit, which ends the entire
                    // process and not only this activity.
                    MobclickAgent.onKillProcess(this);
                    finish();
                    System.exit(0);
                }
                // Returning true consumes the first press, so super does not finish the activity.
                return true;

            }}
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 添加快捷方式
     */
    private void addShortcutToDesktop() {
        // Sent as a broadcast to the launcher; "duplicate" false asks it not to add a second icon
        // with the same name.
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("duplicate", false);// 不允许重复创建
        // 快捷方式的标题
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        // 快捷方式的图标
        Parcelable icon = Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);
        // 快捷方式的动作
        Intent shortcutIntent = new Intent(this, getClass());
        // The shortcut's intent targets this activity class with ACTION_MAIN, so tapping the icon
        // opens the main screen.
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        sendBroadcast(shortcut);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            // The header camera button opens the same PhotoListActivity as the tab at index 2.
            case R.id.action_camera:{
                Intent intent = new Intent();
                intent.setClass(MainActivity.this, PhotoListActivity.class);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * 定位
     */
    private void initLocation(){
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy);//设置定位模式：高精度

        // bd09ll is Baidu's latitude/longitude system, so the coordinates passed to updateLocation
        // are in it.
        option.setCoorType("bd09ll");//设置返回的定位结果坐标系

        int span=1000;
        // The 1000 ms interval only matters until the listener accepts a result and stops the
        // client.
        option.setScanSpan(span);//设置发起定位请求的间隔，单位ms

        option.setIsNeedAddress(true);//需要地址信息
        option.setOpenGps(true);//使用gps
        option.setLocationNotify(true);//gps有效时输出GPS结果
        option.setIsNeedLocationDescribe(true);//需要位置语义化结果
        option.setIsNeedLocationPoiList(true);//需要POI结果
        option.setIgnoreKillProcess(false);
        option.SetIgnoreCacheException(false);
        option.setEnableSimulateGps(false);//不需要GPS仿真结果

        mLocationClient.setLocOption(option);
    }

    /**
     * 更新位置信息
     * @param latitude
     * @param longitude
     */
    private void updateLocation(double latitude, double longitude){
        String url = "https://api.sample-app.example/user/refreshLocation";
        Map<String,String> paramMap = new HashMap<String,String>();
        // Concatenating with "" turns the numbers into strings, for example 39.91 becomes "39.91".
        paramMap.put("user_id", ""+ MyApplication.getCurrentUser().id);
        paramMap.put("latitude", ""+latitude);
        paramMap.put("longitude", ""+longitude);

        BaseRequest mRequest = new BaseRequest(Request.Method.POST,paramMap);
        // The success body is ignored; only errors are handled, through VolleyExceptionHelper.
        StringRequest request = mRequest.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        });

        MyRequestQueue.addToRequestQueue(request, TAG);
    }

    /**
     * 连接融云IM服务器
     */
    private void connectToRongYun(){
        String url = "https://api.sample-app.example/common/rongyun/token";
        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("user_id", ""+ MyApplication.getCurrentUser().id);
        paramMap.put("nickname", MyApplication.getCurrentUser().nickname);
        // A null avatar is sent as an empty string, while the nickname is sent as it is.
        paramMap.put("avatar", MyApplication.getCurrentUser().avatar == null ? "" : MyApplication.getCurrentUser().avatar);

        BaseRequest mRequest = new BaseRequest(Request.Method.POST,paramMap);
        StringRequest request = mRequest.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                Gson gson = new Gson();
                // The body is read as a flat string-to-string JSON map, and the token is taken
                // from its "token" entry; when that entry is missing, get returns null and that
                // value is passed on.
                if(ResponseHelper.isSuccess(result)) {
                    String token = gson.<Map<String, String>>fromJson(result, new TypeToken<Map<String, String>>() {}.getType()).get("token");
                    doConnectToRongYun(token);
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        });

        MyRequestQueue.addToRequestQueue(request, TAG);
    }

    private void doConnectToRongYun(String token){
        /**
         * 建立与服务器的连接
         */
        RongIM.connect(token, new RongIMClient.ConnectCallback() {
            /**
             * token 不正确
             */
            @Override
            public void onTokenIncorrect() {
                // Both failure callbacks only log; there is no retry and no new token request.
                Log.d(TAG, "--onTokenIncorrect");
            }

            /**
             * 连接融云成功
             * @param userid 当前 token 对应的用户 id
             */
            @Override
            public void onSuccess(String userid) {
                // The badge listener is registered only after a successful connection and counts
                // only PRIVATE conversations.
                RongIM.getInstance().setOnReceiveUnreadCountChangedListener(new RongIM.OnReceiveUnreadCountChangedListener() {
                    @Override
                    public void onMessageIncreased(int count) {
                        TextView messageCountView = (TextView) messageItemView.findViewById(R.id.message_cont);
                        // A count of 3 shows the badge with the text "3"; a count of zero hides
                        // it.
                        if (count > 0) {
                            messageCountView.setVisibility(View.VISIBLE);
                            messageCountView.setText("" + count);
                        } else {
                            messageCountView.setVisibility(View.GONE);
                        }
                    }
                }, Conversation.ConversationType.PRIVATE);
            }

            /**
             * 连接出错
             * @param errorCode 错误码
             */
            @Override
            public void onError(RongIMClient.ErrorCode errorCode) {
                Log.d(TAG, "--onError" + errorCode);
            }
        });
    }

    /**
     * 定位结果监听，取得位置后上报并停止定位
     */
    class MyLocationListener implements BDLocationListener {
        /**
         * A failed fix is skipped. A good one updates the cached current user first, then is
         * reported to the server, then the client stops, so one report is sent per start().
         */
        @Override
        public void onReceiveLocation(BDLocation location){
            // Only GPS, network and offline result types are accepted; every other type returns
            // early.
            int type = location.getLocType();
            // 定位失败时坐标只是占位值：不覆盖也不上报，等下一次定位
            if (type != BDLocation.TypeGpsLocation && type != BDLocation.TypeNetWorkLocation
                    && type != BDLocation.TypeOffLineLocation) {
                return;
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            // The cached user object is changed in place and then stored back through
            // setCurrentUser before the report is sent.
            User currentUser = MyApplication.getCurrentUser();
            currentUser.latitude = latitude;
            currentUser.longitude = longitude;
            MyApplication.setCurrentUser(currentUser);

            updateLocation(latitude, longitude);
            mLocationClient.stop();
        }
    }
}
