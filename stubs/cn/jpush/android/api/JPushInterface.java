// Stand-in for the JPush client: there is no push service, so the alias and tags are only kept in
// SharedPreferences ("jpush": "alias", "tags").
package cn.jpush.android.api;

import android.content.Context;

import java.util.Set;

public class JPushInterface {
    /** The callers pass null for the callback; nothing is called back. */
    public static void setAliasAndTags(Context context, String alias, Set<String> tags, Object callback) {
        context.getSharedPreferences("jpush", Context.MODE_PRIVATE).edit()
                .putString("alias", alias).putStringSet("tags", tags).apply();
    }
}
