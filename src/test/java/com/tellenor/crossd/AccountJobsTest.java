/*
 * Robolectric tests that drive the account screens end to end against the test server: logging in,
 * registering with an SMS code, filling the first profile, and resetting a password. Each test
 * fills fields and clicks through the real activities, waits for toasts or started activities, and
 * checks the outcome both in the app's current user and by asking the server directly. The static
 * helpers at the end chain the screens from login to register to code to profile, and
 * AccountRulesTest reuses them.
 */
package com.tellenor.crossd;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.MD5Util;
import com.tellenor.crossd.views.LoginActivity;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.views.ProfileSettingActivity;
import com.tellenor.crossd.views.RegisterActivity;
import com.tellenor.crossd.views.ValidateCodeActivity;
import com.tellenor.crossd.views.activity.ResetPasswordActivity;
import com.tellenor.crossd.views.activity.SendSMSForResetActivity;
import com.tellenor.crossd.views.activity.ValidateCodeForResetActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 2-5: log in, register, first profile, reset password, from the login screen on. */
public class AccountJobsTest extends JobTestBase {

    @Test
    public void logIn() {
        // The account is created on the server directly, with password "secret".
        String mobile = registered();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        setText(login, R.id.mobile, mobile);
        setText(login, R.id.password, "wrong");
        click(login, R.id.action_login);
        // The server refuses the wrong password, so the test waits for its message rather than
        // reading the toast at once.
        waitForToast("wrong mobile or password");

        setText(login, R.id.password, "secret");
        click(login, R.id.action_login);
        // The login screen was not started for a result, so success opens MainActivity instead of
        // returning.
        waitForStart(login, MainActivity.class);
        User me = MyApplication.getCurrentUser();
        assertTrue(call("GET", "/user/mobile/find", "mobile_no", mobile).contains("{\"id\":" + me.id + ","));
        // The push alias is read back from the "jpush" preferences file and must equal the id as a
        // string.
        assertEquals("" + me.id, login.getSharedPreferences("jpush", Context.MODE_PRIVATE).getString("alias", null));
        assertTrue(login.isFinishing());
    }

    @Test
    public void register() {
        List<String> sent = sentUrls();
        RegisterActivity register = openRegister();
        // Ten digits fail the local format check, so the toast exists at once and is read without
        // waiting.
        setText(register, R.id.mobile, "1380013800");
        setText(register, R.id.password, "secret");
        click(register, R.id.action_send_validate_code);
        assertEquals("请输入有效的手机号码", ShadowToast.getTextOfLatestToast());
        // A taken number passes the local check and is refused by the server, hence the wait.
        setText(register, R.id.mobile, registered());
        click(register, R.id.action_send_validate_code);
        waitForToast("手机号码已存在");

        String mobile = newMobile();
        ValidateCodeActivity validate = sendCode(register, mobile);
        // Dropping the first character makes the code wrong, for example "123456" becomes "23456".
        setText(validate, R.id.validate_code, server.lastSmsCode(mobile).substring(1));
        click(validate, R.id.action_next);
        waitForToast("验证码不正确");

        TextView resend = (TextView) validate.findViewById(R.id.action_no_code);
        // Advancing the paused main looper by 60 seconds runs the resend countdown to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("重新发送验证码", resend.getText().toString());
        click(validate, R.id.action_no_code);
        // After a resend, the label switches back to its waiting text.
        waitFor(() -> resend.getText().toString().startsWith("接收短信"));
        enterCode(validate, mobile);
        // Registration logs the user in: the current user's id is the server's id for the new
        // mobile.
        assertTrue(call("GET", "/user/mobile/find", "mobile_no", mobile).contains("{\"id\":" + MyApplication.getCurrentUser().id + ","));
        // the code and the password go over https
        assertTrue(sent.containsAll(Arrays.asList("https://api.app.example/sms/validate", "https://api.app.example/user/register")));
    }

    @Test
    public void firstProfile() throws Exception {
        String mobile = newMobile();
        ProfileSettingActivity profile = enterCode(sendCode(openRegister(), mobile), mobile);
        setText(profile, R.id.nickname, "新人");
        click(profile, R.id.action_save);
        // Saving with only a nickname shows a prompt toast instead of moving on.
        assertEquals("完善你的个人信息更容易得到关注哦", ShadowToast.getTextOfLatestToast());

        // The picture steps below need external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(profile, R.id.avatar);
        pickFromGalleryKeepsThePicture(profile);
        click(profile, R.id.avatar);
        PopupWindow pop = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        pop.getContentView().findViewById(R.id.action_take_photo).performClick();
        // The camera intent carries the output uri; the test writes a 200 by 150 JPEG there, as a
        // camera would.
        Intent camera = shadowOf(profile).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File file = new File(photo.getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(profile).receiveResult(camera, RESULT_OK, null);
        Intent crop = shadowOf(profile).getNextStartedActivityForResult().intent;
        // The taken photo goes on to the crop action with the same uri.
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        assertEquals(photo, crop.getData());
        shadowOf(profile).receiveResult(crop, RESULT_OK, new Intent());

        setText(profile, R.id.sign, "你好");
        // The first save runs while uploads fail, so the server must hold no avatar afterwards.
        tapWhileTheCloudIsDown(profile, R.id.action_save, "头像上传失败");
        assertFalse(call("GET", "/user/detail", "id", MyApplication.getCurrentUser().id).contains("avatar_"));
        // The retry succeeds, and the stored avatar name begins with "avatar_" and the user id.
        click(profile, R.id.action_save);
        waitForStart(profile, MainActivity.class);
        User me = MyApplication.getCurrentUser();
        String detail = call("GET", "/user/detail", "id", me.id);
        assertTrue(detail, detail.contains("\"nickname\":\"新人\",\"avatar\":\"avatar_" + me.id + "_"));
        assertTrue(detail, detail.contains("\"sign\":\"你好\""));
        assertEquals("新人", me.nickname);
    }

    @Test
    public void resetPassword() {
        List<String> sent = sentUrls();
        String mobile = registered();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.action_forget_password);
        SendSMSForResetActivity send = follow(login, SendSMSForResetActivity.class);
        // The server refuses a number that was never registered, with a toast.
        setText(send, R.id.mobile, newMobile());
        click(send, R.id.action_send_validate_code);
        waitForToast("该手机号码并未注册过");

        setText(send, R.id.mobile, mobile);
        click(send, R.id.action_send_validate_code);
        ValidateCodeForResetActivity validate = next(send, ValidateCodeForResetActivity.class);
        // The full, correct code leads on to the new-password screen.
        setText(validate, R.id.validate_code, server.lastSmsCode(mobile));
        click(validate, R.id.action_next);
        ResetPasswordActivity reset = next(validate, ResetPasswordActivity.class);
        setText(reset, R.id.password, "newsecret");
        click(reset, R.id.action_save);
        waitForStart(reset, MainActivity.class);
        // Logging in on the server with the new password's hash returns the same user id, so the
        // update took effect.
        assertTrue(call("POST", "/user/login", "mobile_no", mobile, "password", MD5Util.MD5("newsecret"))
                .startsWith("{\"id\":" + MyApplication.getCurrentUser().id + ","));
        // The URL list taken at the start must hold both endpoints with the https base.
        assertTrue(sent.containsAll(Arrays.asList("https://api.app.example/sms/validate", "https://api.app.example/user/password/update")));
    }

    /** A mobile registered straight on the server with password "secret". */
    static String registered() {
        String mobile = newMobile();
        call("POST", "/user/register", "mobile_no", mobile, "password", MD5Util.MD5("secret"));
        return mobile;
    }

    static RegisterActivity openRegister() {
        // Starts a login screen and follows its register button.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.action_register);
        return follow(login, RegisterActivity.class);
    }

    static ValidateCodeActivity sendCode(RegisterActivity register, String mobile) {
        setText(register, R.id.mobile, mobile);
        setText(register, R.id.password, "secret");
        click(register, R.id.action_send_validate_code);
        // Returns the code screen once the register screen has started it.
        return next(register, ValidateCodeActivity.class);
    }

    static ProfileSettingActivity enterCode(ValidateCodeActivity validate, String mobile) {
        // Enters the last SMS code the server sent to this mobile.
        setText(validate, R.id.validate_code, server.lastSmsCode(mobile));
        click(validate, R.id.action_next);
        return next(validate, ProfileSettingActivity.class);
    }

    static void waitForToast(String text) {
        // Compares the exact text of the latest toast, so a toast with other text keeps it
        // waiting.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Waits until the activity has started the expected one, then follows it. */
    static <T extends Activity> T next(Activity from, Class<T> expected) {
        // Waits first, because follow would otherwise find no started activity yet.
        waitForStart(from, expected);
        return follow(from, expected);
    }

    /** Waits until the latest activity the given one started is the expected one. */
    static void waitForStart(Activity from, Class<?> expected) {
        ComponentName name = new ComponentName(from, expected);
        // peek leaves the intent queued, so follow can still take it afterwards.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && name.equals(shadowOf(from).peekNextStartedActivity().getComponent()));
    }
}
