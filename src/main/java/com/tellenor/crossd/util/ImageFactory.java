/*
 * Turns a local image file into JPEG bytes at quality 80. It first decodes only the bounds to pick
 * a power-of-two sample size that brings the longer side to at most 1280.
 */
package com.tellenor.crossd.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;

public class ImageFactory {

    private static final int MAX_SIDE = 1280;

    /**
     * 按比例缩小（长边不超过1280）并压缩为JPEG，返回上传用的字节
     */
    public static byte[] getImage(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sampleSize = 1;
        // For a 4000x3000 image: 4000/1 and 4000/2 are above 1280, but 4000/4 is 1000, so the
        // sample size is 4.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        // The bitmap is freed right after compressing, since only the bytes are returned.
        bitmap.recycle();
        return out.toByteArray();
    }
}
