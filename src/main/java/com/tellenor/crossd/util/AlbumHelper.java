/*
 * A lazily created singleton that lists device images through MediaStore. init must set a context
 * before getAllPhotos is called. getAllPhotos queries the data column sorted by date added, newest
 * first, and turns each row into an ImageItem whose thumbnail path equals its image path.
 */
package com.tellenor.crossd.util;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.tellenor.crossd.entity.ImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 读取相册（MediaStore）中的图片
 */
public class AlbumHelper {
    private static AlbumHelper instance;
    private Context context;

    public static AlbumHelper getHelper() {
        // The instance is created on the first call, and later calls return the same one.
        if (instance == null) {
            instance = new AlbumHelper();
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * 所有图片，最新的在前
     */
    public List<ImageItem> getAllPhotos() {
        List<ImageItem> list = new ArrayList<ImageItem>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null,
                MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor yields an empty list.
        if (cursor == null) {
            return list;
        }
        while (cursor.moveToNext()) {
            ImageItem item = new ImageItem();
            item.imagePath = cursor.getString(0);
            // The thumbnail is set to the full path so grids that prefer thumbnailPath still have
            // a file to load.
            item.thumbnailPath = item.imagePath;
            list.add(item);
        }
        cursor.close();
        return list;
    }
}
