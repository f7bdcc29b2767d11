/*
 * Lets the signed-in user edit their avatar, nickname and signature. On creation the fields are
 * filled from the cached current user and then refreshed from a user-detail GET. Tapping the
 * avatar opens a bottom popup that starts either a gallery pick or a camera capture. Both paths
 * end in a square crop written to avatarUri, and a finished crop sets hasAvatar. Saving checks the
 * fields, then either fetches an upload token and uploads the cropped file before posting the
 * update with the new key, or posts the update straight away. A successful post updates the cached
 * user and closes the screen.
 */
package com.tellenor.crossd.views.activity;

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
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.component.WaitingDialog;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.util.StringUtil;
import com.tellenor.crossd.views.MainActivity;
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

public class ProfileUpdatingActivity extends BaseActivity {
    private static final String TAG = "ProfileUpdatingActivity";
    /**
     * Request codes tell results apart in onActivityResult; the crop code is the shared last step
     * of both the camera path and the gallery path.
     */
    private static final int CAMERA_REQUEST_CODE = 1;
    private static final int PICS_REQUEST_CODE = 2;
    private static final int CROP_REQUEST_CODE = 3;

    private EditText nicknameView, signView;
    private ImageView avatarView;
    /**
     * Target file of the camera output and of every crop; set by newAvatarUri before a capture or
     * after a pick, then read when the crop returns and again by uploadAvatar.
     */
    private Uri avatarUri;
    /**
     * Becomes true only when a crop result arrives without cancel; it decides whether save is
     * preceded by an upload, and it lets validation pass when the cached user has no avatar yet.
     */
    private boolean hasAvatar;
    private PopupWindow popWindow;
    private WaitingDialog waitingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_setting);

        //title bar
        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.profile_setting));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        backView.setOnClickListener(this);
        findViewById(R.id.action_save).setOnClickListener(this);

        //views
        nicknameView = (EditText) findViewById(R.id.nickname);
        signView = (EditText) findViewById(R.id.sign);
        avatarView = (ImageView) findViewById(R.id.avatar);
        avatarView.setOnClickListener(this);
        // Created once and reused by every save attempt; each failure branch and the final save
        // reply dismiss it.
        waitingDialog = new WaitingDialog(ProfileUpdatingActivity.this, "正在保存...");

        initProfile();
        initPopWindow();
    }

    private void initProfile() {
        // The cached values are shown first so the form is never blank while the detail request is
        // in flight; a successful reply then overwrites all three fields.
        ImageLoader.getInstance().displayImage(
                "http://image.photoshare.example/" + MyApplication.getCurrentUser().avatar,
                avatarView, MyApplication.imageDisplayOptions);

        nicknameView.setText(MyApplication.getCurrentUser().nickname);
        signView.setText(MyApplication.getCurrentUser().sign);

        String url = "http://api.photoshare.example/user/detail";
        Map<String, String> paramMap = new HashMap<String, String>();
        // The id is turned into a string by concatenation because the parameter map only holds
        // strings.
        paramMap.put("id", MyApplication.getCurrentUser().id + "");
        BaseRequest request = new BaseRequest(Request.Method.GET, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                // The underscore naming policy maps snake_case JSON keys onto the User fields, and
                // the whole response body is parsed as one User.
                Gson gson = new GsonBuilder().setFieldNamingPolicy(
                        FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
                // A non-success reply is dropped silently, so the cached values stay on screen.
                if (!ResponseHelper.isSuccess(result)) {
                    return;
                }

                User resultEntity = gson.fromJson(result, User.class);
                if (resultEntity != null) {
                    ImageLoader.getInstance().displayImage(
                            "http://image.photoshare.example/" + resultEntity.avatar,
                            avatarView, MyApplication.imageDisplayOptions);

                    nicknameView.setText(resultEntity.nickname);
                    signView.setText(resultEntity.sign);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyExceptionHelper.helper(error);
            }
        }), TAG);
    }

    private void initPopWindow() {
        // Inflated with a null root because the PopupWindow supplies its own window; the size is
        // given to the constructor instead.
        View popView = LayoutInflater.from(this).inflate(R.layout.pop_avatar, null);
        popWindow = new PopupWindow(popView, LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        popWindow.setAnimationStyle(R.style.share_window_anim); //设置动画
        // A background drawable, here transparent, is needed for the outside-touch dismissal set
        // in showPop to take effect, without changing how the layout looks.
        popWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); //设置背景透明
        // Restores full window opacity whenever the popup closes, whether by item click, outside
        // touch or back.
        popWindow.setOnDismissListener(new PopupDismissListener());

        //item click
        popView.findViewById(R.id.action_open_photos).setOnClickListener(this);
        popView.findViewById(R.id.action_take_photo).setOnClickListener(this);
    }

    /**
     * 关闭弹窗
     */
    public void closePop() {
        popWindow.dismiss();
    }

    /**
     * 弹出框
     */
    public void showPop()
    {
        // Dims the whole activity window to half opacity while the popup is up;
        // PopupDismissListener sets it back to 1.
        backgroundAlpha(0.5f);
        // The header view only provides a window token; the gravity places the full-width popup at
        // the bottom centre of the screen.
        popWindow.showAtLocation((View) findViewById(R.id.header_title), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        // Focus and outside touch are set after the popup is shown, so update() is what applies
        // them to the visible window.
        popWindow.setFocusable(true);
        popWindow.setOutsideTouchable(true);
        popWindow.update();
    }

    /**
     * 设置添加屏幕的背景透明度
     */
    public void backgroundAlpha(float bgAlpha)
    {
        // The alpha applies to the activity's own window, from 0 for transparent to 1 for opaque.
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.alpha = bgAlpha;
        getWindow().setAttributes(lp);
    }

    /**
     * 添加弹出框关闭事件
     */
    class PopupDismissListener implements PopupWindow.OnDismissListener{

        @Override
        public void onDismiss()
        {
            backgroundAlpha(1f);
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatar:
                showPop();
                break;
            case R.id.action_save:
                // Saving needs an avatar (the stored one or a new crop), a nickname and a
                // signature; for example, no stored avatar and no crop shows the hint even when
                // both text fields are filled.
                if ((!StringUtil.isNotEmpty(MyApplication.getCurrentUser().avatar) && !hasAvatar)
                        || nicknameView.getText() == null || !StringUtil.isNotEmpty(nicknameView.getText().toString())
                        || signView.getText() == null || !StringUtil.isNotEmpty(signView.getText().toString())) {
                    Toast.makeText(ProfileUpdatingActivity.this, "完善你的个人信息更容易得到关注哦", Toast.LENGTH_SHORT).show();
                } else {
                    waitingDialog.show();
                    // With a new crop, save runs only from the upload callback and receives the
                    // uploaded key; otherwise save(null) keeps the stored avatar.
                    if (hasAvatar) {
                        uploadAvatar();
                    } else {
                        save(null);
                    }
                }
                break;
            case R.id.left_action:
                finish();
                break;
            case R.id.right_action:
                // Opens MainActivity without finishing this screen.
                Intent intent = new Intent();
                intent.setClass(this, MainActivity.class);
                startActivity(intent);
                break;
            case R.id.action_open_photos: //从照片中选择
                // Lets the user pick from external images; the result comes back under
                // PICS_REQUEST_CODE.
                Intent albumIntent = new Intent(Intent.ACTION_PICK, null);
                //action是ACTION_PICK，type是"image/*"，这表示允许用户选择图片
                albumIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                ProfileUpdatingActivity.this.startActivityForResult(albumIntent, PICS_REQUEST_CODE);
                closePop();
                break;
            case R.id.action_take_photo: //拍照
                Intent intentFromCapture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // The output file is set only when external storage is mounted; otherwise the
                // camera is launched without EXTRA_OUTPUT and avatarUri keeps its previous value.
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    //sd卡可用的情况下
                    avatarUri = newAvatarUri();
                    intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
                }

                ProfileUpdatingActivity.this.startActivityForResult(intentFromCapture, CAMERA_REQUEST_CODE);
                closePop();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results change nothing, so avatarUri and hasAvatar keep their previous values.
        if (resultCode != RESULT_CANCELED) {
            switch (requestCode) {
                case CAMERA_REQUEST_CODE: //拍照上传
                    if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        // cropImageUri always writes to avatarUri, and here the source is
                        // avatarUri as well, so the captured photo is replaced by its 100x100
                        // crop.
                        cropImageUri(avatarUri, 100, 100, CROP_REQUEST_CODE);
                    } else {
                        Toast.makeText(getApplicationContext(), "SD卡未找到", Toast.LENGTH_SHORT).show();
                    }
                    break;
                case CROP_REQUEST_CODE: //裁剪完成
                    // The crop was written to avatarUri, so the preview is loaded from that file
                    // rather than from the result intent.
                    ImageLoader.getInstance().displayImage(
                            avatarUri.toString(), avatarView, MyApplication.imageDisplayOptions);
                    hasAvatar = true;
                    break;
                case PICS_REQUEST_CODE: //从图片选择，裁剪结果写到新文件，不覆盖原图
                    Uri picked = data.getData();
                    // This must come before cropImageUri, which reads avatarUri as its output
                    // target; the picked URI is passed only as the crop source.
                    avatarUri = newAvatarUri();
                    cropImageUri(picked, 100, 100, CROP_REQUEST_CODE);
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * DCIM里的新头像文件，如 avatar_42_<毫秒>.jpg
     */
    private Uri newAvatarUri() {
        // Each call makes a new file in the public DCIM folder, and the millisecond suffix keeps
        // captures and crops from reusing an older name.
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        return Uri.fromFile(new File(path, "avatar_" + MyApplication.getCurrentUser().id + "_" + (new Date()).getTime() + ".jpg"));
    }

    //裁剪图片方法实现
    private void cropImageUri(Uri uri, int outputX, int outputY, int requestCode) {
        // Asks the system crop activity for a 1:1 crop of uri scaled to outputX by outputY pixels.
        // With return-data false the JPEG is written to avatarUri instead of being returned in the
        // result intent, which is why onActivityResult reads the file.
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, avatarUri);
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        startActivityForResult(intent, requestCode);
    }

    private void uploadAvatar() {
        // A fresh upload token is fetched for every avatar upload.
        String url = "http://api.photoshare.example/common/qiniu/token";
        BaseRequest request = new BaseRequest(Request.Method.GET);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String resultBody) {
                Gson gson = new Gson();
                if (!ResponseHelper.isSuccess(resultBody)) {
                    waitingDialog.dismiss();
                    return;
                }

                // The body is parsed as a flat string map, and only its token entry is used.
                Map<String, String> resultMap = gson.fromJson(resultBody, new TypeToken<Map<String, String>>() {
                }.getType());
                String token = resultMap.get("token");

                UploadManager uploadManager = new UploadManager();
                // A file URI gives its path directly, while a content URI is resolved to a file
                // path through ImageUtil, because put is given a path here.
                String filePath = avatarUri.getPath();
                if (avatarUri.toString().startsWith("content")) {
                    filePath = ImageUtil.getRealFilePath(ProfileUpdatingActivity.this, avatarUri);
                }
                // The remote key follows the same avatar_<id>_<millis>.jpg pattern but uses a new
                // timestamp, so it can differ from the local file name; the key handed back to
                // complete is the one save stores.
                uploadManager.put(filePath,
                        "avatar_" + MyApplication.getCurrentUser().id + "_"
                                + (new Date()).getTime() + ".jpg", token,
                        new UpCompletionHandler() {
                            @Override
                            public void complete(String key, ResponseInfo info, JSONObject response) {
                                if (info.isOK()) {
                                    // The dialog stays up here because save dismisses it once the
                                    // update request finishes.
                                    save(key);
                                } else {
                                    waitingDialog.dismiss();
                                    Toast.makeText(ProfileUpdatingActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }, null);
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
     * A null key means the avatar is left unchanged and only user_id, nickname and sign are
     * posted.
     */
    private void save(final String key) {
        String url = "http://api.photoshare.example/user/update";
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("user_id", MyApplication.getCurrentUser().id + "");
        if (key != null) {
            paramMap.put("avatar", key);
        }
        paramMap.put("nickname", nicknameView.getText().toString());
        paramMap.put("sign", signView.getText().toString());
        BaseRequest request = new BaseRequest(Request.Method.POST, paramMap);
        MyRequestQueue.addToRequestQueue(request.getRequest(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String result) {
                if (ResponseHelper.isSuccess(result)) {
                    // The cached user is changed only after the server confirms, from the key and
                    // the current field texts, and is then stored back through setCurrentUser.
                    User user = MyApplication.getCurrentUser();
                    if (key != null) {
                        user.avatar = key;
                    }
                    user.nickname = nicknameView.getText().toString();
                    user.sign = signView.getText().toString();
                    MyApplication.setCurrentUser(user);

                    Toast.makeText(ProfileUpdatingActivity.this, "操作成功", Toast.LENGTH_SHORT).show();
                    ProfileUpdatingActivity.this.finish();
                }
                // Runs after both success and non-success replies; a non-success reply shows no
                // message and keeps the screen open for another try.
                waitingDialog.dismiss();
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
