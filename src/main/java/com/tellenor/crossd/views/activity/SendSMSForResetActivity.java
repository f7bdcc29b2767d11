/*
 * Asks for a mobile number and starts the password reset for it through two chained requests.
 * onClick checks that the number is non-empty and well formed, then calls findMobile to ask the
 * server whether it is registered. Only when the returned list is non-empty does findMobile call
 * sendSMS to request a reset code. A successful send opens ValidateCodeForResetActivity with the
 * number under "mobileNo". The waiting dialog shown in onClick stays up across both requests and
 * is dismissed where each path ends. The right header action leads to LoginActivity instead.
 */
package com.tellenor.crossd.views.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.util.ViewUtil;
import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendSMSForResetActivity extends BaseActivity {

    private EditText mobileView;
    private WaitingDialog waitingDialog;
    private final static String TAG = "SendSMSForResetActivity";
    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_input_for_reset);
		TextView titleView = (TextView) findViewById(R.id.header_title);
		titleView.setText(getResources().getString(R.string.change_password_title));
		
		View backView = findViewById(R.id.left_action);
		backView.setVisibility(View.VISIBLE);
		backView.setOnClickListener(this);
		
		// The header's right action is reused as a shortcut to login, with its label replaced by
		// the login string.
		View nextView = findViewById(R.id.right_action);
		nextView.setVisibility(View.VISIBLE);
		nextView.setOnClickListener(this);
		TextView nextViewIcon = (TextView) findViewById(R.id.right_action_icon);
		nextViewIcon.setText(getText(R.string.login));
		findViewById(R.id.action_send_validate_code).setOnClickListener(this);
		
		
		mobileView = (EditText) findViewById(R.id.mobile);
		
		waitingDialog = new WaitingDialog(this, "正在发送验证码...");
	}

    @Override
    public void onClick(View v) {
	    switch (v.getId()) {
		case R.id.left_action:
			finish();
			break;
		case R.id.action_send_validate_code:
		    String mobile = mobileView.getText().toString();
		    // Empty input is ignored silently, and the keyboard stays open in that case.
		    if (StringUtil.isNotEmpty(mobile)){
		        ViewUtil.closeKeybord(SendSMSForResetActivity.this);
                // The number's format is checked locally first, so an invalid number shows a toast
                // and sends no request.
                if (StringUtil.isMobileNO(mobile)) {
                    waitingDialog.show();
                    findMobile(mobile);
                } else {
                    Toast.makeText(SendSMSForResetActivity.this, "请输入有效的手机号码", Toast.LENGTH_SHORT).show();
                }
		    }
			break;
		case R.id.right_action:
		    Intent intent = new Intent();
		    intent.setClass(this, LoginActivity.class);
		    startActivity(intent);
			break;
		default:
			break;
		}
    }
    
    /**
     * Called only from findMobile's success branch after the number has been found registered, so
     * a code is never requested for an unknown number.
     */
    private void sendSMS(final String mobileNo) {
        String url = "http://api.app.example/sms/send/reset";
        
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (ResponseHelper.isSuccess(response)) {
                    Intent intent = new Intent();
                    intent.setClass(SendSMSForResetActivity.this, ValidateCodeForResetActivity.class);
                    Bundle bundle = new Bundle();
                    // The key must match the one the next screen reads from its extras.
                    bundle.putString("mobileNo", mobileNo);
                    
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // This activity is not finished, so pressing back from the code screen returns
                    // here.
                    waitingDialog.dismiss();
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
    
    /**
     * First step of the chain: a GET with mobile_no that decides whether sendSMS runs at all.
     */
    private void findMobile(final String mobileNo) {
        String url = "http://api.app.example/user/mobile/find";
        
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("mobile_no", mobileNo);
        
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                if (ResponseHelper.isSuccess(response)) {
                    Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                    // The anonymous TypeToken subclass keeps the generic list-of-maps type, which
                    // erasure would otherwise lose, so Gson can build maps instead of a raw list.
                    Type type = new TypeToken<ArrayList<Map<String, String>>>(){}.getType();
                    List<Map<String, String>> mobileList = gson.fromJson(response, type);
                    // A null result and an empty list both mean "not registered". For example, a
                    // body that parses to an empty array has size 0, so the dialog closes and the
                    // toast shows.
                    if (mobileList == null || mobileList.size() == 0) {
                        waitingDialog.dismiss();
                        Toast.makeText(SendSMSForResetActivity.this, "该手机号码并未注册过", Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog is left showing here because sendSMS dismisses it when its
                        // own request ends.
                        sendSMS(mobileNo);
                    }
                } else {
                    waitingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {


            @Override
            public void onErrorResponse(VolleyError error) {
                // Network failures end the chain at this step. The dialog is dismissed and the
                // error is passed to VolleyExceptionHelper.
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
            
        }), TAG);
    }

}
