/*
 * Sets up process-wide state at startup. It keeps the application context in a static field and
 * initializes the image loader with the default configuration, which must happen before any
 * adapter displays an image. The logged-in user is stored as JSON under one key in the "user"
 * preferences file: getCurrentUser parses it, setCurrentUser writes or removes it, and isLogin
 * checks that it is there. The shared display options show the default profile drawable while
 * loading or on failure, and cache images in memory and on disk.
 */
package com.tellenor.crossd.component;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.tellenor.crossd.R;
import com.tellenor.crossd.entity.User;

public class MyApplication extends Application {
    private static final String KEY_CURRENT_USER = "current_user";

    private static Context context;

    public static DisplayImageOptions imageDisplayOptions = new DisplayImageOptions.Builder()
            .showImageOnLoading(R.drawable.ig_profile_photo_default)
            .showImageOnFail(R.drawable.ig_profile_photo_default)
            .cacheInMemory(true)
            .cacheOnDisk(true)
            .build();

    @Override
    public void onCreate() {
        super.onCreate();
        // The static methods below read preferences through this field, so they work only after
        // onCreate has run.
        context = getApplicationContext();
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
    }

    public static Context getContext() {
        return context;
    }

    private static SharedPreferences getPreferences() {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * 当前登录用户，未登录返回null
     */
    public static User getCurrentUser() {
        // With nothing stored, the string is null and Gson returns null, which marks the
        // logged-out state.
        return new Gson().fromJson(getPreferences().getString(KEY_CURRENT_USER, null), User.class);
    }

    /**
     * 保存当前用户（JSON），传null即退出登录
     */
    public static void setCurrentUser(User user) {
        if (user == null) {
            // commit writes synchronously, so a getCurrentUser call right after sees the change.
            getPreferences().edit().remove(KEY_CURRENT_USER).commit();
        } else {
            getPreferences().edit().putString(KEY_CURRENT_USER, new Gson().toJson(user)).commit();
        }
    }

    public static boolean isLogin() {
        // Each call reparses the stored JSON.
        return getCurrentUser() != null;
    }

    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string when the package cannot be found.
            return "";
        }
    }
}
