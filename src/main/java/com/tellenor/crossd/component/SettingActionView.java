/*
 * A horizontal settings row built in code. A title taken from the android:text attribute fills the
 * remaining width, and a description on the right is set later through setDescText. Both are
 * centered vertically.
 */
package com.tellenor.crossd.component;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellenor.crossd.R;

/**
 * 设置项：左边标题（android:text），右边说明文字
 */
public class SettingActionView extends LinearLayout {
    private TextView descView;

    public SettingActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);

        // Only android:text is requested, so index 0 in the TypedArray is that attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
        TextView titleView = new TextView(context);
        titleView.setText(a.getText(0));
        titleView.setTextColor(getResources().getColor(R.color.text_black));
        // Recycled once the title has been read, as TypedArray requires.
        a.recycle();
        // Width 0 with weight 1 makes the title take all the space to the left of the description.
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        descView = new TextView(context);
        descView.setTextColor(getResources().getColor(R.color.text_gray));
        addView(descView);
    }

    public void setDescText(String text) {
        descView.setText(text);
    }
}
