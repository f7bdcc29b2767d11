/*
 * Lets the user post a comment on a share, or a reply to another user when a reply nickname is
 * passed in. onCreate reads the share id and the reply target from the launching intent's extras.
 * onClick passes non-empty text to sendComment, which POSTs it with the current user's id and
 * nickname. A successful response returns the new comment to the caller as the activity result and
 * closes the screen. On an unsuccessful response the screen stays open and shows a toast.
 */
package com.tellenor.crossd.views.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ShareCommentActivity extends BaseActivity {

    private static final String TAG = "ShareCommentActivity";
    private int shareId;
    private EditText commentEditView;
    /**
     * Zero when the launching intent has no "replyUserId" extra, since Bundle.getInt defaults to
     * 0; it is then sent as reply_user_id "0".
     */
    private int replyUserId;
    /**
     * Null or empty for a plain comment; when set, it goes into the input hint and is echoed back
     * in the result intent.
     */
    private String replyNickname;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_comment);
        //初始化顶部栏
        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.comment));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        findViewById(R.id.action_send).setOnClickListener(this);
        commentEditView = (EditText)findViewById(R.id.comment_content);
        Bundle bundle = getIntent().getExtras();
        shareId = bundle.getInt("shareId");
        replyUserId = bundle.getInt("replyUserId");
        replyNickname = bundle.getString("replyNickname");
        // Only a reply puts the nickname into the hint; a plain comment keeps the hint from the
        // layout.
        if (StringUtil.isNotEmpty(replyNickname)){
            commentEditView.setHint("回复"+replyNickname+"：");
        }
    }

    @Override
    public void onClick(View v) {
        // Calling super first passes every click, including the back view registered in onCreate,
        // to the base class; the switch then adds only the send action.
        super.onClick(v);
        switch (v.getId()){
            case R.id.action_send:
                String content = commentEditView.getText().toString();
                // Empty text does nothing and shows no message; otherwise the keyboard is closed
                // before the comment is sent.
                if (StringUtil.isNotEmpty(content)){
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(commentEditView.getWindowToken(),0);
                    sendComment(content);
                }
                break;
        }

    }

    /**
     * Builds the POST parameters from the current user and this screen's fields; commentContent is
     * final so the success callback can put the same text into the result intent.
     */
    private void sendComment(final String commentContent){
        String url = "http://api.app.example/comment/publish";
        Map<String, String> paramMap = new HashMap<String, String>();
        // String concatenation turns the int id into its decimal text, because the parameter map
        // holds only strings.
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
        paramMap.put("nickname", MyApplication.getCurrentUser().nickname);
        paramMap.put("reply_user_id", replyUserId + "");
        paramMap.put("share_id", shareId + "");
        paramMap.put("content", commentContent);
        BaseRequest baseRequest = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(baseRequest.getRequest(url,new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                if (ResponseHelper.isSuccess(response)) {
                    Intent intent = new Intent();
                    intent.putExtra("avatar", MyApplication.getCurrentUser().avatar);
                    intent.putExtra("nickname", MyApplication.getCurrentUser().nickname);
                    // The time is taken from the device clock in milliseconds when the response
                    // arrives; it does not come from the server.
                    intent.putExtra("createTime", new Date().getTime());
                    intent.putExtra("content", commentContent);
                    intent.putExtra("userId", MyApplication.getCurrentUser().id);
                    intent.putExtra("replyUserId", replyUserId);
                    intent.putExtra("replyNickname", replyNickname);
                    // The caller receives RESULT_OK with these extras, which repeat the posted
                    // fields and add the avatar and the local time.
                    setResult(RESULT_OK, intent);
                    finish();
                }else{
                    // The typed text stays in the field, so the user can press send again.
                    Toast.makeText(ShareCommentActivity.this,"糟糕，系统好像有问题了",Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A transport error is only handed to VolleyExceptionHelper; the screen and the
                // typed text stay as they are.
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }
}
