// Stand-in for the PinGuo edit SDK's edit screen: no filters are rebuilt, so it copies the picture at
// inPath to outPath and returns RESULT_OK with outPath (RESULT_CANCELED if the copy fails).
package us.pinguo.edit.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import us.pinguo.edit.sdk.base.PGEditSDK;

public class PGEditActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String inPath = getIntent().getStringExtra(PGEditSDK.IN_PATH);
        String outPath = getIntent().getStringExtra(PGEditSDK.OUT_PATH);
        new File(outPath).getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(inPath); OutputStream out = new FileOutputStream(outPath)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            setResult(RESULT_OK, new Intent().putExtra(PGEditSDK.OUT_PATH, outPath));
        } catch (IOException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
