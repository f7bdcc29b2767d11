/*
 * Lets the user set a new password for the mobile number passed in by the screen that starts it.
 * onCreate wires the back and save header actions to onClick and reads "mobileNo" from the
 * launching intent's extras, so this activity needs that extra. savePassword posts the number and
 * the MD5 digest of the typed password. On a success response the returned JSON becomes the
 * current user, the push alias is set to the user id, and MainActivity opens. On a non-success
 * response or a network error only the waiting dialog is dismissed, and errors also go to
 * VolleyExceptionHelper.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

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
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.util.HashMap;
import java.util.Map;

public class ResetPasswordActivity extends BaseActivity {

    private EditText passwordView;
    private String mobileNo;
    private WaitingDialog waitingDialog;
    private final static String TAG = "ResetPasswordActivity";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reset_password);
		TextView titleView = (TextView) findViewById(R.id.header_title);
		titleView.setText(getResources().getString(R.string.change_password_title));
		
		View backView = findViewById(R.id.left_action);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		
		View nextView = findViewById(R.id.action_save);
		
		
		nextView.setOnClickListener(this);
		
		passwordView = (EditText) findViewById(R.id.password);
	    // getExtras() is used without a check, so starting this activity with no extras fails
	    // here. The number read is sent unchanged as mobile_no.
	    mobileNo = getIntent().getExtras().getString("mobileNo");
		
		waitingDialog = new WaitingDialog(this, "正在保存");
	}

    @Override
    public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.left_action:
			finish();
			break;
		case R.id.action_save:
		    String password = passwordView.getText().toString();
            // An empty password does nothing: no message, no request.
            if (StringUtil.isNotEmpty(password)){
                ViewUtil.closeKeybord(ResetPasswordActivity.this);
                // The dialog is shown before the request, and each response and error path below
                // dismisses it.
                waitingDialog.show();
                savePassword(password);
            }
			break;
		default:
			break;
		}
    }
    
    private void savePassword(String password) {
        String url = "https://api.app.example/user/password/update";
        
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        // Only the MD5 digest leaves the device; the plain password is never put in the request.
        paramMap.put("password", MD5Util.MD5(password));
        
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // With this naming policy, snake_case JSON keys fill camelCase fields of User; for
                // example a key user_name would fill userName.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                if (ResponseHelper.isSuccess(response)) {
                    // The whole success response body is read as one User object.
                    User user = gson.fromJson(response, User.class);
                    MyApplication.setCurrentUser(user);
                    // The numeric id becomes the alias through string concatenation; tags are
                    // passed as null.
                    JPushInterface.setAliasAndTags(getApplicationContext(), user.id+"", null, null);
                    waitingDialog.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(ResetPasswordActivity.this, MainActivity.class);
                    startActivity(intent);
                    // Finishing keeps the back button from returning to the reset form once the
                    // user is signed in.
                    finish();
                } else {
                    waitingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
            
        }), TAG);
    }

}
