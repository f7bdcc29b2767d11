/*
 * Second registration screen: verifies the texted code for the number handed over by
 * RegisterActivity, then creates the account and opens ProfileSettingActivity. A 60-second
 * countdown started in onCreate shows the remaining wait. When it ends, the counter text becomes a
 * resend action that calls sendSMS, and a successful resend restarts the countdown. Submitting a
 * code runs validateCode and then register, both sharing one waiting dialog that is dismissed on
 * every terminating branch. onDestroy cancels the timer so its callbacks stop touching the views.
 */
package com.tellenor.crossd.views;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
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
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.MD5Util;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.util.ViewUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class ValidateCodeActivity extends BaseActivity {
    private static final String TAG = "ValidateCodeActivity";
    private MyCountDownTimer countDownTimer;
    private String mobileNo;
    private String password;
    private EditText codeView;
    private TextView validateCounterView;
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate_code);

        TextView titleView = (TextView)findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.register));

        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);

        View nextView = findViewById(R.id.right_action);
        nextView.setVisibility(View.VISIBLE);
        nextView.setOnClickListener(this);

        TextView nextViewIcon = (TextView) findViewById(R.id.right_action_icon);
        nextViewIcon.setText(getText(R.string.login));

        // Requires the launching intent to carry extras with mobileNo and password, as
        // RegisterActivity.sendSMS supplies them.
        Bundle bundle = this.getIntent().getExtras();
        mobileNo = bundle.getString("mobileNo");
        password = bundle.getString("password");

        findViewById(R.id.action_next).setOnClickListener(this);
        codeView = (EditText)findViewById(R.id.validate_code);
        TextView mobileTextView = (TextView)findViewById(R.id.mobile_text);
        mobileTextView.setText(StringUtil.formatMobile(mobileNo));
        // No click listener is set here, so tapping the counter does nothing until the countdown
        // finishes.
        validateCounterView = (TextView)findViewById(R.id.action_no_code);
        waitingDialog = new WaitingDialog(this, "请稍等...");
        // The timer runs 60000 ms in 1000 ms ticks. The first tick arrives at about 60000 ms left
        // and shows 60; one at 59500 ms shows 59 because of integer division.
        countDownTimer = new MyCountDownTimer(60000L, 1000L);
        countDownTimer.start();// 开始计时
    }

    @Override
    protected void onDestroy() {
        // 倒计时不再更新已销毁界面的控件
        countDownTimer.cancel();
        super.onDestroy();
    }


    /**
     * An inner, non-static class, so its callbacks can reach validateCounterView and register the
     * activity as the click listener.
     */
    class MyCountDownTimer extends CountDownTimer {
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }
        @Override
        public void onFinish() {
            validateCounterView.setText("重新发送验证码");
            // Attaching the activity as listener is what makes the action_no_code case in onClick
            // reachable.
            validateCounterView.setOnClickListener(ValidateCodeActivity.this);
        }
        @Override
        public void onTick(long millisUntilFinished) {
            //此处以秒单位，输出到窗口
            validateCounterView.setText("接收短信大约需要" + millisUntilFinished / 1000L + "秒钟");
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.left_action:
                finish();
                break;
            case R.id.right_action:
                Intent intent= new Intent();
                intent.setClass(this, LoginActivity.class);
                startActivity(intent);
                break;
            case R.id.action_next:
                // The keyboard closes even when the code is empty. An empty code is then ignored
                // with no message.
                ViewUtil.closeKeybord(this);
                String code = codeView.getText().toString();
                if (StringUtil.isNotEmpty(code)) {
                    waitingDialog.show();
                    validateCode(code);
                }
                break;
            case R.id.action_no_code:
                // The dialog is shown before the resend request so that each sendSMS branch can
                // dismiss it.
                waitingDialog.show();
                sendSMS(mobileNo);
                break;
            default:
                break;
        }
    }

    /**
     * Resends the code for the stored number. The parameter shadows the field but is always given
     * the field's value.
     */
    private void sendSMS(String mobileNo){
        String url = "http://api.app.example/sms/send";
        Map<String,String> paramMap= new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(
                request.getRequest(
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                if (ResponseHelper.isSuccess(response)) {
                                    waitingDialog.dismiss();
                                    // Removing the listener blocks further resends while the
                                    // restarted countdown runs. start() begins again from the full
                                    // 60 seconds.
                                    validateCounterView.setOnClickListener(null);
                                    countDownTimer.start();  
                                } else {
                                    waitingDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                waitingDialog.dismiss();
                                VolleyExceptionHelper.helper(error);
                            }
                        }
                ), TAG);
    }

    /**
     * Posts the number and the entered code. The reply is read as a JSON object of boolean values,
     * and only an is_success of true moves on to register with the dialog still open.
     */
    private void validateCode(String code){
        String url = "https://api.app.example/sms/validate";
        Map<String,String> paramMap= new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        paramMap.put("sms_code", code);
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(
                request.getRequest(
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                if (ResponseHelper.isSuccess(response)){
                                    Gson gson = new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                            .create();

                                    Type type = new TypeToken<Map<String,Boolean>>(){}.getType();
                                    Map<String,Boolean> result = gson.fromJson(response,type);
                                    // A wrong code closes the dialog and shows a toast. The user
                                    // can edit the code and submit again.
                                    if (result != null && result.get("is_success")) {
                                        register();
                                    }else{
                                        waitingDialog.dismiss();
                                        Toast.makeText(ValidateCodeActivity.this,"验证码不正确",Toast.LENGTH_SHORT).show();
                                    }
                                }else{
                                    waitingDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                waitingDialog.dismiss();
                                VolleyExceptionHelper.helper(error);
                            }
                        }
                ), TAG);
    }


    /**
     * Final step, reached only after the code is accepted. The password from the bundle is hashed
     * with MD5Util.MD5 before it is posted, so the plain value is never sent.
     */
    private void register() {
        String url = "https://api.app.example/user/register";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        paramMap.put("password", MD5Util.MD5(this.password));
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(
                request.getRequest(
                        url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(final String response) {
                                if (ResponseHelper.isSuccess(response)) {
                                    waitingDialog.dismiss();
                                    Gson gson = new GsonBuilder()
                                            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                                            .create();

                                    // With the lower-case-underscore policy, each camelCase field
                                    // of User is filled from the JSON key of the same words joined
                                    // by underscores.
                                    User user = gson.fromJson(response, User.class);
                                    // The parsed user becomes the application-wide current user
                                    // before push registration and the next screen use it.
                                    MyApplication.setCurrentUser(user);
                                    // The user's id, converted to a string, is set as the push
                                    // alias so that messages can be sent to this user. Tags and
                                    // callback are left null.
                                    JPushInterface.setAliasAndTags(getApplicationContext(),""+user.id,null,null);
                                    Intent intent = new Intent();
                                    // ProfileSettingActivity is opened without finishing this
                                    // screen, so this screen stays on the back stack.
                                    intent.setClass(ValidateCodeActivity.this, ProfileSettingActivity.class);
                                    startActivity(intent);
                                } else {
                                    waitingDialog.dismiss();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Request failures close the dialog and leave the user on this
                                // screen, so they can submit again.
                                waitingDialog.dismiss();
                                VolleyExceptionHelper.helper(error);
                            }
                        }
                ),TAG
        );
    }
}
