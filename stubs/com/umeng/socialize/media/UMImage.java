// Stand-in for the Umeng social share SDK's image: accepted but not sent, as the stand-in ShareAction
// hands only the text and link to Android's share chooser.
package com.umeng.socialize.media;

import android.content.Context;
import android.graphics.Bitmap;

public class UMImage {
    public UMImage(Context context, Bitmap bitmap) {}
}
