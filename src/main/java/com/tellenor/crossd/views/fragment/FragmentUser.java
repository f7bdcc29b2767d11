/*
 * Shows the signed-in user's profile header and a menu of account and settings actions. Avatar and
 * nickname come from the locally held current user, while the master, slave and praise counts and
 * the sign line are fetched from the user detail API each time loadUserInfo runs, which happens on
 * every onCreateView and onResume. Each clickable row is registered in initViews with this
 * fragment as listener, and onClick routes by view id to an activity, the share board, cache
 * cleaning, an update check or logout. Sharing goes through two listener fields: the board
 * callback builds the share for the chosen platform, and its result is reported by toast.
 */
package com.tellenor.crossd.views.fragment;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.SettingActionView;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.DataCleanManager;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.activity.AboutActivity;
import com.tellenor.crossd.views.activity.CommentedShareListActivity;
import com.tellenor.crossd.views.activity.MasterListActivity;
import com.tellenor.crossd.views.activity.PraiseListActivity;
import com.tellenor.crossd.views.activity.PraisedShareListActivity;
import com.tellenor.crossd.views.activity.ProfileUpdatingActivity;
import com.tellenor.crossd.views.activity.ShareListActivity;
import com.tellenor.crossd.views.activity.SlaveListActivity;
import com.tellenor.crossd.views.activity.UserPicsActivity;
import com.tellenor.crossd.views.common.BaseFragment;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;
import com.umeng.update.UmengUpdateAgent;

import java.util.HashMap;
import java.util.Map;

public class FragmentUser extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FragmentUser";

    private View mainView;
    private View userInfoFrame;
    private ImageView avatarView;
    private TextView nicknameView;
    private TextView signView;
    private TextView masterCountView;
    private TextView slaveCountView;
    private TextView praiseCountView;
    private SettingActionView cleanCacheView;

    /**
     * Runs when a platform is picked on the share board opened from setting_share; it shares the
     * app icon, a fixed promotional text and a link to that platform.
     */
    private ShareBoardlistener shareBoardlistener = new ShareBoardlistener() {
        @Override
        public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
            UMImage umImage = new UMImage(getActivity(),
                    BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
            // umShareListener is read when this runs, after both fields are initialized, even
            // though it is declared below.
            ShareAction shareAction = new ShareAction(getActivity()).setPlatform(share_media)
                    .setCallback(umShareListener)
                    .withText("为CD们造福利，一款专注于CD人群的社交APP，如果你也想找到组织，那就速速下载体验吧。")
                    .withTargetUrl("http://www.sample-host.example")
                    .withMedia(umImage);
            shareAction.share();
        }
    };

    /**
     * Reports the share outcome for the platform as a short toast: success, failure or
     * cancellation.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA share_media) {
            Toast.makeText(getActivity(), share_media + " 分享成功啦", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA share_media, Throwable throwable) {
            Toast.makeText(getActivity(), share_media + " 分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA share_media) {
            Toast.makeText(getActivity(), share_media + " 分享取消", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume refreshes the header after returning from screens such as
        // profile editing.
        loadUserInfo();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and the title happen only once; the cached view is reused on later calls.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_user, container, false);

            TextView titleView = (TextView)mainView.findViewById(R.id.header_title);
            titleView.setText(getResources().getString(R.string.user_tab));

            setScreenName(TAG);
        }

        // The cached view may still be attached to its previous container, and Android refuses to
        // add a view that already has a parent.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }

        // Unlike the setup above, these run on every call; rebinding the same cached views is
        // harmless and recomputes the cache size text.
        initViews();
        loadUserInfo();

        return mainView;
    }

    private void initViews() {
        userInfoFrame = mainView.findViewById(R.id.user_info_frame);
        userInfoFrame.setOnClickListener(this);
        avatarView = (ImageView) mainView.findViewById(R.id.avatar);
        nicknameView = (TextView) mainView.findViewById(R.id.nickname);
        signView = (TextView) mainView.findViewById(R.id.sign);
        masterCountView = (TextView) mainView.findViewById(R.id.master_count);
        slaveCountView = (TextView) mainView.findViewById(R.id.slave_count);
        praiseCountView = (TextView) mainView.findViewById(R.id.praise_count);

        mainView.findViewById(R.id.master_area).setOnClickListener(this);
        mainView.findViewById(R.id.slave_area).setOnClickListener(this);
        mainView.findViewById(R.id.praise_area).setOnClickListener(this);

        mainView.findViewById(R.id.setting_logout).setOnClickListener(this);
        mainView.findViewById(R.id.my_pics).setOnClickListener(this);
        mainView.findViewById(R.id.my_comments).setOnClickListener(this);
        mainView.findViewById(R.id.my_praises).setOnClickListener(this);
        mainView.findViewById(R.id.my_shares).setOnClickListener(this);
        mainView.findViewById(R.id.setting_share).setOnClickListener(this);
        mainView.findViewById(R.id.setting_clean).setOnClickListener(this);
        mainView.findViewById(R.id.setting_check_update).setOnClickListener(this);
        mainView.findViewById(R.id.setting_about).setOnClickListener(this);

        cleanCacheView = (SettingActionView) mainView.findViewById(R.id.setting_clean);
        // Shows the current cache size as computed when the view is bound.
        cleanCacheView.setDescText(DataCleanManager.getTotalCacheSize(getActivity()));
        cleanCacheView.setOnClickListener(this);
    }

    private void loadUserInfo() {
        // Requires a current user; the local copy gives avatar and nickname at once without
        // waiting for the network.
        User user = MyApplication.getCurrentUser();

        // The avatar field holds a path relative to the image host; when it is empty the image
        // view keeps whatever it showed before.
        if (StringUtil.isNotEmpty(user.avatar)) {
            ImageLoader.getInstance().displayImage("http://image.sample-host.example/" + user.avatar,
                    avatarView, MyApplication.imageDisplayOptions);
        }
        nicknameView.setText(user.nickname);

        // Counts and sign line are not taken from the local user, so they are always fetched,
        // keyed by the user's id.
        loadUserRemote(user.id);
    }

    private void loadUserRemote(int userId) {
        String url = "http://api.sample-host.example/user/detail";

        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("id", "" + userId);

        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Gson gson = new GsonBuilder().setFieldNamingPolicy(
                        FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

                // The body is parsed as a single user with snake_case keys; a failed status or
                // null result leaves the previous texts in place.
                if (ResponseHelper.isSuccess(response)) {
                    User result = gson.fromJson(response, User.class);
                    if (result != null) {
                        // Concatenating with an empty string passes text, so setText never takes a
                        // numeric count as a string resource id.
                        masterCountView.setText("" + result.masterCount);
                        slaveCountView.setText("" + result.slaveCount);
                        praiseCountView.setText("" + result.praiseCount);
                        signView.setText(result.sign);
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Errors are only handed to the shared helper; the counts on screen stay as they
                // were.
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    @Override
    public void onClick(View v) {
        Intent intent;
        Bundle bundle;
        // Every id registered in initViews has a case here.
        switch (v.getId()) {
            case R.id.user_info_frame:
                intent = new Intent();
                intent.setClass(getActivity(), ProfileUpdatingActivity.class);
                startActivity(intent);
                break;
            case R.id.master_area:
                intent = new Intent();
                intent.setClass(getActivity(), MasterListActivity.class);
                bundle = new Bundle();
                // The master, slave and praise lists receive the current user's id as the userId
                // extra, while the my_ rows open their screens without extras.
                bundle.putInt("userId", MyApplication.getCurrentUser().id);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.slave_area:
                intent = new Intent();
                intent.setClass(getActivity(), SlaveListActivity.class);
                bundle = new Bundle();
                bundle.putInt("userId", MyApplication.getCurrentUser().id);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.praise_area:
                intent = new Intent();
                intent.setClass(getActivity(), PraiseListActivity.class);
                bundle = new Bundle();
                bundle.putInt("userId", MyApplication.getCurrentUser().id);
                intent.putExtras(bundle);
                startActivity(intent);
                break;
            case R.id.my_pics:
                intent = new Intent();
                intent.setClass(getActivity(), UserPicsActivity.class);
                startActivity(intent);
                break;
            case R.id.my_shares:
                intent = new Intent();
                intent.setClass(getActivity(), ShareListActivity.class);
                startActivity(intent);
                break;
            case R.id.my_praises:
                intent = new Intent();
                intent.setClass(getActivity(), PraisedShareListActivity.class);
                startActivity(intent);
                break;
            case R.id.my_comments:
                intent = new Intent();
                intent.setClass(getActivity(), CommentedShareListActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_share:
                // Only these five platforms are offered on the board; the one clicked is passed to
                // shareBoardlistener.
                SHARE_MEDIA[] displayList = {
                        SHARE_MEDIA.WEIXIN, SHARE_MEDIA.WEIXIN_CIRCLE, SHARE_MEDIA.SINA, SHARE_MEDIA.QQ, SHARE_MEDIA.QZONE};
                new ShareAction(getActivity()).setDisplayList(displayList)
                        .setShareboardclickCallback(shareBoardlistener)
                        .open();
                break;
            case R.id.setting_clean:
                DataCleanManager.clearAllCache(getActivity());
                Toast.makeText(getActivity(), "清除成功", Toast.LENGTH_SHORT).show();
                // The label is set to a fixed 0 KB after clearing rather than measured again.
                cleanCacheView.setDescText("0 KB");
                break;
            case R.id.setting_check_update:
                // Runs the update check immediately when the row is tapped.
                UmengUpdateAgent.forceUpdate(getActivity());
                break;
            case R.id.setting_about:
                intent = new Intent();
                intent.setClass(getActivity(), AboutActivity.class);
                startActivity(intent);
                break;
            case R.id.setting_logout:
                logout();
                break;
        }
    }

    private void logout() {
        // The current user is cleared before leaving, so anything that reads it afterwards no
        // longer sees the old account.
        MyApplication.setCurrentUser(null);

        Intent intent = new Intent();
        intent.setClass(getActivity(), LoginActivity.class);
        // CLEAR_TOP closes any activities above an existing LoginActivity in the task, and
        // finishing the host activity keeps Back from returning to this screen.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }

}
