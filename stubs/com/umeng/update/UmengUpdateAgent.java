// Stand-in for the Umeng update agent: there is no update service, so no newer version is ever found.
package com.umeng.update;

import android.content.Context;
import android.widget.Toast;

public class UmengUpdateAgent {
    private static boolean updateOnlyWifi = true;

    public static void setUpdateOnlyWifi(boolean onlyWifi) {
        updateOnlyWifi = onlyWifi;
    }

    /** Silent check: with no newer version there is nothing to show. */
    public static void update(Context context) {}

    /** Check asked for by the user: says that no newer version was found. */
    public static void forceUpdate(Context context) {
        Toast.makeText(context, "没有发现新版本", Toast.LENGTH_SHORT).show();
    }
}
