package com.tellenor.crossd;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TabHost;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.entity.Share;
import com.tellenor.crossd.entity.User;
import com.tellenor.crossd.util.MD5Util;
import com.tellenor.crossd.views.MainActivity;
import com.tellenor.crossd.volley.MyRequestQueue;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import server.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the stand-in API server once in this JVM and points the app at it with api.server;
 * helpers to wait for Volley's answers, follow the app's intents and set up users on the server.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    protected static ApiServer server;
    private static final AtomicInteger MOBILES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    @BeforeClass
    public static void startServer() {
        if (server == null) {
            server = ApiServer.start(0);
        }
        System.setProperty("api.server", "http://127.0.0.1:" + server.port());
    }

    /** Idles the main looper until the condition holds: Volley delivers its answers there. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                ShadowLooper.idleMainLooper();
                if (Boolean.TRUE.equals(condition.call())) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The URLs, as the app wrote them, of the requests that finish from now on. */
    protected static List<String> sentUrls() {
        try {
            List<String> urls = new CopyOnWriteArrayList<String>();
            requestQueue().addRequestFinishedListener(request -> urls.add(request.getUrl()));
            return urls;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The app's Volley queue. */
    protected static RequestQueue requestQueue() throws Exception {
        Method queue = MyRequestQueue.class.getDeclaredMethod("getRequestQueue");
        queue.setAccessible(true);
        return (RequestQueue) queue.invoke(null);
    }

    /** A mobile number no other test has used. */
    protected static String newMobile() {
        return String.format("139%08d", MOBILES.incrementAndGet() % 100000000);
    }

    /** Calls the stand-in server directly (set-up only): "GET" or "POST", path, then name/value pairs. */
    protected static String call(String method, String path, Object... params) {
        try {
            StringBuilder query = new StringBuilder();
            for (int i = 0; i < params.length; i += 2) {
                query.append(i == 0 ? "" : "&").append(params[i]).append('=')
                        .append(URLEncoder.encode(String.valueOf(params[i + 1]), "UTF-8"));
            }
            boolean get = method.equals("GET");
            URL url = new URL("http://127.0.0.1:" + server.port() + path + (get ? "?" + query : ""));
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(method);
            if (!get) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                connection.getOutputStream().write(query.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = connection.getInputStream(); Scanner s = new Scanner(in, "UTF-8")) {
                return s.useDelimiter("\\A").hasNext() ? s.next() : "";
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a user on the server with password "secret" and the given nickname. */
    protected static User newUser(String nickname) {
        String body = call("POST", "/user/register", "mobile_no", newMobile(), "password", MD5Util.MD5("secret"));
        User user = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson(body, User.class);
        call("POST", "/user/update", "user_id", user.id, "nickname", nickname, "sign", nickname + " sign");
        user.nickname = nickname;
        return user;
    }

    /** A new user stored as the app's current user, as after a login. */
    protected static User logIn(String nickname) {
        User user = newUser(nickname);
        MyApplication.setCurrentUser(user);
        return user;
    }

    /** Starts the activity that the given one started last, with its intent, and checks its class. */
    protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    protected static void setText(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull("no view to click", view);
        view.performClick();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** MainActivity for the current user, with the tab indicator at the given index tapped. */
    protected static MainActivity tab(int index) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((TabHost) main.findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(index).performClick();
        ShadowLooper.idleMainLooper();
        return main;
    }

    /** Taps a row (list positions count header rows) with the view its adapter makes for it. */
    protected static void clickRow(AdapterView<?> list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** Publishes a share straight on the server (set-up); more name/value pairs may follow. Returns its id. */
    protected static int newShare(User user, String description, String imgs, Object... more) {
        Object[] params = java.util.Arrays.copyOf(new Object[]{"user_id", user.id, "description", description, "imgs", imgs}, 6 + more.length);
        System.arraycopy(more, 0, params, 6, more.length);
        return new GsonBuilder().create().fromJson(call("POST", "/share/publish", params), Share.class).id;
    }

    /** Taps the button while the upload cloud is down: the screen says so with the toast and stays. */
    protected static void tapWhileTheCloudIsDown(Activity activity, int id, String toast) {
        QiniuCloud.down = true;
        try {
            click(activity, id);
            waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            QiniuCloud.down = false;
        }
        assertFalse(activity.isFinishing());
    }

    /** Picks a picture in the avatar pop-up's gallery: the crop reads it and writes another file. The crop is cancelled. */
    protected static void pickFromGalleryKeepsThePicture(Activity activity) {
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.action_open_photos).performClick();
        Uri picked = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picked));
        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(picked, crop.getData());
        assertNotEquals(picked, crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(activity).receiveResult(crop, Activity.RESULT_CANCELED, null);
    }

    /** Answers a camera intent as the camera app would: a small JPEG at its EXTRA_OUTPUT, then RESULT_OK. */
    protected static void takePhoto(Activity activity, Intent camera) throws IOException {
        File file = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, null);
    }
}
