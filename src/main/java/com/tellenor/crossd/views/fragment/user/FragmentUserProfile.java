/*
 * Shows a user's profile fields, loaded once from the user detail service for the id set with
 * setUserId. The first onCreateView caches the inflated view, looks up the text views and sends
 * the request. The response handler parses the body into a User and fills the views. Both the
 * response and error handlers close the loading view, so it does not stay up after a reply or an
 * error.
 */
package com.tellenor.crossd.views.fragment.user;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.LoadingView;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.DateUtil;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.common.BaseFragment;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.util.HashMap;
import java.util.Map;

public class FragmentUserProfile extends BaseFragment implements View.OnClickListener {
    private static final String TAG = "FragmentUserProfile";

    private View mainView;
    private LoadingView loadingView;

    /**
     * Must be set before the view is first created, since that is when the request reads it; if
     * never set, it is 0.
     */
    private int userId;
    private TextView nicknameView, signView, locationView, levelView, registerTimeView;

    public void setUserId(int userId){
        this.userId = userId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Only the first call finds the views and loads the profile; later calls return the cached
        // view with its filled text.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_user_profile, container, false);
            setScreenName(TAG);

            nicknameView = (TextView)mainView.findViewById(R.id.nickname);
            signView = (TextView)mainView.findViewById(R.id.sign);
            levelView = (TextView)mainView.findViewById(R.id.level);
            locationView = (TextView)mainView.findViewById(R.id.location);
            registerTimeView = (TextView)mainView.findViewById(R.id.register_time);

            initLoadingView();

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
        loadingView = (LoadingView)mainView.findViewById(R.id.loading_view);
        loadingView.show();
    }

    private void refreshPage(){
        loadUserInfo();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Opens the photo list screen; any other clicked view is ignored.
            case R.id.right_action: {
                Intent intent = new Intent(getActivity(), PhotoListActivity.class);
                startActivity(intent);
            }
            break;
            default:
                break;
        }
    }

    private void loadUserInfo(){
        String url = "http://api.appservice.example/user/detail";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("id", userId + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The underscore naming policy lets a JSON key such as create_time fill
                // User.createTime.
                Gson gson = new GsonBuilder()
                        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                        .create();
                // A body that fails the success check, or parses to null, leaves every view with
                // its previous text but still closes the loading view.
                if (ResponseHelper.isSuccess(response)) {
                    User result = gson.fromJson(response, User.class);
                    if (result != null) {
                        nicknameView.setText(result.nickname);
                        signView.setText(result.sign);
                        // fixed location text, not taken from the response
                        locationView.setText("深圳 南山");
                        levelView.setText(result.title);

                        // createTime is formatted with a year-month-day pattern, so the time of
                        // day is not shown.
                        registerTimeView.setText(DateUtil.longToStr(result.createTime, "yyyy-MM-dd"));
                    }
                }
                loadingView.dismiss();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loadingView.dismiss();
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

}
