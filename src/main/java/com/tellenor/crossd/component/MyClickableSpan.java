/*
 * A clickable text span drawn in the app's primary color, with onClick left to subclasses. The
 * super call keeps the default link styling, such as the underline, and then only the color is
 * replaced.
 */
package com.tellenor.crossd.component;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;

import com.tellenor.crossd.R;

/**
 * 主题色的可点击文字，点击动作由调用者实现
 */
public abstract class MyClickableSpan extends ClickableSpan {
    private Context context;

    public MyClickableSpan(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        super.updateDrawState(ds);
        ds.setColor(context.getResources().getColor(R.color.colorPrimary));
    }
}
