/*
 * Login screen that is also the entry point: a signed-in user goes straight to MainActivity,
 * otherwise the form collects mobile and password. Tapping login hashes the password with MD5Util,
 * posts it through MyRequestQueue and shows a waiting dialog until either callback closes it. On
 * success the parsed User becomes the current user and the push alias, and the screen returns
 * RESULT_OK to a caller that asked for a result or opens MainActivity. A refusal is shown as a
 * toast with the server's message.
 */
package com.tellenor.crossd.views;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.MD5Util;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.util.ViewUtil;
import com.tellenor.crossd.views.activity.SendSMSForResetActivity;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * 登录（启动页）：已登录时直接进入主页面
 */
public class LoginActivity extends BaseActivity {
    private static final String TAG = "LoginActivity";
    private EditText mobileView;
    private EditText passwordView;
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The check runs before setContentView and returns early, so no view field is set on this
        // path; finish() keeps the login screen off the back stack.
        if (MyApplication.isLogin()) {
            Intent intent = new Intent();
            intent.setClass(this, MainActivity.class);
            startActivity(intent);
            finish();
            return;
        }
        setContentView(R.layout.activity_login);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.login));

        // All three buttons route to onClick below, which replaces BaseActivity's handler.
        findViewById(R.id.action_login).setOnClickListener(this);
        findViewById(R.id.action_register).setOnClickListener(this);
        findViewById(R.id.action_forget_password).setOnClickListener(this);

        mobileView = (EditText) findViewById(R.id.mobile);
        passwordView = (EditText) findViewById(R.id.password);
        waitingDialog = new WaitingDialog(this, "正在登录...");
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.action_login:
                String mobile = mobileView.getText().toString();
                String password = passwordView.getText().toString();
                // Blank or whitespace-only fields just return with no message; the mobile format
                // is not checked here.
                if (!StringUtil.isNotEmpty(mobile) || !StringUtil.isNotEmpty(password)) return;
                ViewUtil.closeKeybord(this);
                // Shown before the request is queued; both the success and the error callback
                // dismiss it.
                waitingDialog.show();
                login(mobile, password);
                break;
            case R.id.action_register:
                intent.setClass(this, RegisterActivity.class);
                startActivity(intent);
                break;
            case R.id.action_forget_password:
                intent.setClass(this, SendSMSForResetActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void login(String mobileNo, String password) {
        String url = "https://api.app.example/user/login";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        // Only the hash leaves the device; the server must hold the same hash, as the tests
        // register accounts with MD5Util.MD5("secret").
        paramMap.put("password", MD5Util.MD5(password));
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        // MyRequestQueue sets TAG as the request's tag before adding it to the shared queue.
        MyRequestQueue.addToRequestQueue(
                request.getRequest(
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                // Dismissed first so the dialog closes whether the answer succeeds
                                // or is refused.
                                waitingDialog.dismiss();
                                // Per the tests, only an error-shaped body with code and message
                                // fails here; any other JSON counts as success.
                                if (ResponseHelper.isSuccess(response)) {
                                    // Maps underscore JSON keys to camelCase fields, so a key like
                                    // praise_count fills a field named praiseCount.
                                    Gson gson = new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                            .create();

                                    User user = gson.fromJson(response, User.class);
                                    MyApplication.setCurrentUser(user);
                                    // The alias is the user id as a string, so id 42 becomes "42";
                                    // the login test reads it back from the "jpush" preferences.
                                    JPushInterface.setAliasAndTags(getApplicationContext(), "" + user.id, null, null);
                                    // 由其他页面要求登录时，返回结果即可
                                    if (getCallingActivity() != null) {
                                        setResult(RESULT_OK);
                                    } else {
                                        Intent intent = new Intent();
                                        intent.setClass(LoginActivity.this, MainActivity.class);
                                        startActivity(intent);
                                    }
                                    // Both branches finish, so a successful login never leaves the
                                    // form on the stack.
                                    finish();
                                } else {
                                    // The server's message is shown as is, for example "wrong
                                    // mobile or password" for a bad password.
                                    Toast.makeText(LoginActivity.this, ResponseHelper.getErrorResponse(response).message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                waitingDialog.dismiss();
                                // Network and HTTP failures go to the shared helper; the form
                                // stays open for another try.
                                VolleyExceptionHelper.helper(error);
                            }
                        }
                ), TAG);
    }
}
