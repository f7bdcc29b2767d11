/*
 * Runs the profile-setup screen, where the user picks an avatar, enters a nickname and an optional
 * sign, and saves them. Tapping the avatar opens a bottom pop-up that starts either the gallery or
 * the camera. Either result is then cropped into a 100×100 JPEG at avatarUri, which is shared
 * state that every step reads or writes. Saving chains three steps with the waiting dialog shown:
 * fetch an upload token, upload the file to Qiniu, then post the profile with the returned key. On
 * success the cached user is updated and MainActivity is opened.
 */
package com.tellenor.crossd.views;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.common.BaseActivity;
import com.tellenor.crossd.volley.BaseRequest;
import com.tellenor.crossd.volley.MyRequestQueue;
import com.tellenor.crossd.volley.ResponseHelper;
import com.tellenor.crossd.volley.VolleyExceptionHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ProfileSettingActivity extends BaseActivity {

    private static final String TAG = "ProfileSettingActivity";

    /**
     * The three request codes tell onActivityResult whether the camera, the gallery or the crop
     * screen is returning.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int PICS_REQUEST_CODE = 2;
    private static final int CROP_REQUEST_CODE = 3;

    private PopupWindow popWindow;

    /**
     * Becomes true only when a crop result returns, and save is refused until then.
     */
    private boolean hasAvatar;
    /**
     * Set before the camera or crop screen starts, used by the crop as its output file, then read
     * for display and upload.
     */
    private Uri avatarUri;
    private ImageView avatarView;
    private EditText nicknameView;
    private EditText signView;

    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.profile_setting));


        View nextView = findViewById(R.id.right_action);
        // The skip action is hidden but keeps its listener; if it is shown, it opens MainActivity
        // without finishing this screen.
        nextView.setVisibility(View.GONE);
        nextView.setOnClickListener(this);

        TextView nextViewIcon = (TextView) findViewById(R.id.right_action_icon);
        nextViewIcon.setText(getText(R.string.jump));

        findViewById(R.id.action_save).setOnClickListener(this);

        nicknameView = (EditText) findViewById(R.id.nickname);
        signView = (EditText) findViewById(R.id.sign);
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);

        waitingDialog = new WaitingDialog(this, "正在保存...");

        // The pop-up is built once here; showPop and closePop depend on it existing.
        initPopWindow();
    }

    /**
     * 初始化弹出窗
     */
    private void initPopWindow(){
        LayoutInflater inflater = LayoutInflater.from(this);
        View popView = inflater.inflate(R.layout.pop_avatar, null);
        popWindow = new PopupWindow(popView, WindowManager.LayoutParams.MATCH_PARENT,  WindowManager.LayoutParams.WRAP_CONTENT);
        popWindow.setAnimationStyle(R.style.share_window_anim);

        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Restores full window opacity on every dismissal, whether from closePop or a touch
        // outside the pop-up.
        popWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                backgroundAlpha(1f);
            }
        });
        // Both pop-up buttons route to this activity's onClick.
        popView.findViewById(R.id.action_open_photos).setOnClickListener(this);
        popView.findViewById(R.id.action_take_photo).setOnClickListener(this);
    }

    /**
     * 关闭弹出窗
     */
    public void closePop() {
        popWindow.dismiss();
    }

    /**
     * 显示弹出窗
     */
    public void showPop() {
        // The window is dimmed before showing; header_title only provides the window token, and
        // the gravity places the pop-up at the bottom centre.
        backgroundAlpha(0.5f);
        popWindow.showAtLocation((View) findViewById(R.id.header_title), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        // update() applies the focus and outside-touch settings, which change after the pop-up is
        // already showing.
        popWindow.update();
    }

    /**
     * 窗口层控制
     * @param bgAlpha
     */
    public void backgroundAlpha(float bgAlpha)
    {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha; //0.0f 到 1.0f
        getWindow().setAttributes(lp);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.avatar:{
                showPop();
                break;
            }
            case R.id.action_save:{
                // Both an avatar and a non-empty nickname are required; the sign is optional.
                if(hasAvatar && nicknameView.getText() != null && StringUtil.isNotEmpty(nicknameView.getText().toString())){
                    // The dialog is dismissed in uploadAvatar when the token request or the upload
                    // fails, or in save's callbacks.
                    waitingDialog.show();
                    uploadAvatar();
                }else {
                    Toast.makeText(this, "完善你的个人信息更容易得到关注哦", Toast.LENGTH_SHORT).show();
                }
                break;
            }
            case R.id.left_action:{
                finish();
                break;
            }
            case R.id.right_action:{
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            }
            case R.id.action_open_photos:{
                Intent intentFromGallery = new Intent(Intent.ACTION_PICK, null);
                intentFromGallery.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
                startActivityForResult(intentFromGallery, PICS_REQUEST_CODE);
                closePop();
                break;
            }
            case R.id.action_take_photo:{
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // Only when external storage is mounted does the camera get an output file;
                // otherwise it starts without one, and avatarUri keeps its previous value.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    avatarUri = newAvatarUri();
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
                }
                startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                closePop();
                break;
            }
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_CANCELED is handled.
        if(resultCode != RESULT_CANCELED){
            switch(requestCode){
                case CAMERA_REQUEST_CODE:{
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // The camera's output file is both the crop input and the crop output,
                        // because cropImageUri always writes to avatarUri.
                        cropImageUri(avatarUri, 100, 100, CROP_REQUEST_CODE);
                    } else {
                        Toast.makeText(getApplicationContext(), "SD卡未找到", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
                case PICS_REQUEST_CODE:{
                    // The gallery result must carry a data URI. The crop reads it and writes a new
                    // file, so the picked picture itself stays as it is.
                    Uri picked = data.getData();
                    avatarUri = newAvatarUri();
                    cropImageUri(picked, 100, 100, CROP_REQUEST_CODE);
                    break;
                }
                case CROP_REQUEST_CODE:{
                    // The crop wrote the image to avatarUri, so the image is shown from there and
                    // the avatar is marked as chosen.
                    ImageLoader.getInstance().displayImage(avatarUri.toString(), avatarView, MyApplication.imageDisplayOptions);
                    hasAvatar = true;
                    break;
                }
                default:break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A new avatar file in DCIM, named like avatar_42_<millis>.jpg.
     */
    private Uri newAvatarUri() {
        // Files go to the shared DCIM directory on external storage.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return Uri.fromFile(new File(path, "avatar_" + MyApplication.getCurrentUser().id + "_" + new Date().getTime() + ".jpg"));
    }

    /**
     * 裁剪图片
     *
     * @param uri
     * @param outputX
     * @param outputY
     * @param requestCode
     */
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode){
        // Square 1:1 crop, scaled to outputX×outputY and written as JPEG to avatarUri.
        // With return-data false, no bitmap is placed in the result intent.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        // The output goes to the field avatarUri, not to the uri parameter, so callers must set
        // avatarUri before calling this.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 上传图片
     */
    private void uploadAvatar(){
        // A GET request for a Qiniu upload token; the upload only starts after this succeeds.
        String url = "https://api.sample-app.example/common/qiniu/token";
        BaseRequest mRequest = new BaseRequest(Request.Method.GET);
        StringRequest request = mRequest.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                Gson gson = new Gson();
                if(ResponseHelper.isSuccess(result)) {
                    String token = gson.<Map<String, String>>fromJson(result, new TypeToken<Map<String,String>>() {}.getType()).get("token");
                    UploadManager uploadManager = new UploadManager();
                    // A file-scheme URI gives its path directly, while a content-scheme URI is
                    // resolved to a file path through ImageUtil.
                    String path = avatarUri.getPath();
                    if (avatarUri.toString().startsWith("content")){
                        path = ImageUtil.getRealFilePath(ProfileSettingActivity.this, avatarUri);
                    }
                    // The remote key gets a new timestamp, so it can differ from the local file
                    // name; the key passed back to complete is what save stores.
                    uploadManager.put(path, "avatar_" + MyApplication.getCurrentUser().id + "_" + new Date().getTime() + ".jpg", token,
                            new UpCompletionHandler() {
                                @Override
                                public void complete(String key, ResponseInfo info, JSONObject response) {
                                    if (info.isOK()) {
                                        save(key);
                                    } else {
                                        waitingDialog.dismiss();
                                        Toast.makeText(ProfileSettingActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }, null);
                }else{
                    // A token response that is not a success dismisses the dialog without a
                    // message.
                    waitingDialog.dismiss();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
        });

        MyRequestQueue.addToRequestQueue(request, TAG);
    }

    /**
     * Posts the uploaded key, the nickname and the sign, if one was given, to update the profile,
     * and on success copies them into the cached user.
     */
    private void save(final String key){
        String url = "https://api.sample-app.example/user/update";
        Map<String,String> paramMap = new HashMap<String,String>();
        paramMap.put("user_id", "" + MyApplication.getCurrentUser().id);
        paramMap.put("avatar", key);
        paramMap.put("nickname", nicknameView.getText().toString());
        // The sign is sent only when it is non-empty.
        if(signView.getText() != null && StringUtil.isNotEmpty(signView.getText().toString())){
            paramMap.put("sign", signView.getText().toString());
        }
        BaseRequest mRequest = new BaseRequest(Request.Method.POST,paramMap);
        StringRequest request = mRequest.getRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                if (ResponseHelper.isSuccess(result)) {
                    User current = MyApplication.getCurrentUser();
                    current.avatar = key;
                    current.nickname = nicknameView.getText().toString();
                    // The cached sign is set from the field even when it is empty, although that
                    // value was not sent.
                    current.sign = signView.getText().toString();
                    MyApplication.setCurrentUser(current);

                    Intent intent = new Intent();
                    intent.setClass(ProfileSettingActivity.this, MainActivity.class);
                    startActivity(intent);

                    finish();
                }
                // Runs for success and failure alike, so the dialog closes in both cases,
                // including after finish().
                waitingDialog.dismiss();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                waitingDialog.dismiss();
                VolleyExceptionHelper.helper(error);
            }
        });

        MyRequestQueue.addToRequestQueue(request, TAG);
    }
}
