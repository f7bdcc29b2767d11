// Stand-in for the PinGuo edit SDK's entry point: starts the edit screen for result (request code 50016)
// and reads the edited picture's path back from its result.
package us.pinguo.edit.sdk.base;

import android.app.Activity;
import android.content.Intent;

public class PGEditSDK {
    public static final String IN_PATH = "inPath";
    public static final String OUT_PATH = "outPath";
    private static final PGEditSDK instance = new PGEditSDK();

    public static PGEditSDK instance() {
        return instance;
    }

    public void startEdit(Activity activity, Class<?> editActivity, String inPath, String outPath) {
        Intent intent = new Intent(activity, editActivity).putExtra(IN_PATH, inPath).putExtra(OUT_PATH, outPath);
        activity.startActivityForResult(intent, 50016);
    }

    public PGEditResult handleEditResult(Intent data) {
        return new PGEditResult(data.getStringExtra(OUT_PATH));
    }
}
