/*
 * A progress spinner whose show and dismiss only switch visibility between VISIBLE and GONE, so a
 * dismissed spinner takes no layout space.
 */
package com.tellenor.crossd.component;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * 列表加载中的转圈
 */
public class LoadingView extends ProgressBar {

    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void dismiss() {
        setVisibility(GONE);
    }
}
