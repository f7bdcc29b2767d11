package com.tellenor.crossd;

import android.os.Handler;
import android.os.Looper;

import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;

/**
 * Stands in for Qiniu's upload cloud, which can't be reached from here (the real UploadManager answers
 * every upload with an error): a picture with content is stored under its key, unless a test has taken
 * the cloud down. The answer comes on the main thread, as Qiniu's does. Named in robolectric.properties.
 */
@Implements(UploadManager.class)
public class QiniuCloud {
    static boolean down;

    @Implementation
    protected void put(String filePath, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        answer(new File(filePath).length() > 0, key, handler);
    }

    @Implementation
    protected void put(byte[] data, String key, String token, UpCompletionHandler handler, UploadOptions options) {
        answer(data != null && data.length > 0, key, handler);
    }

    private static void answer(boolean content, final String key, final UpCompletionHandler handler) {
        final JSONObject body = new JSONObject();
        final ResponseInfo info;
        try {
            body.put("key", key);
        } catch (JSONException e) {
            throw new AssertionError(e);
        }
        if (down) {
            info = ResponseInfo.networkError(ResponseInfo.CannotConnectToHost, null);
        } else if (!content) {
            info = ResponseInfo.fileError(new IOException("no content"), null);
        } else {
            info = ResponseInfo.create(body, 200, "stand-in", "", "", "upload.stand-in", "/", "127.0.0.1", 80, 0, 0, null, null, 0);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.complete(key, info, info.isOK() ? body : null);
            }
        });
    }
}
