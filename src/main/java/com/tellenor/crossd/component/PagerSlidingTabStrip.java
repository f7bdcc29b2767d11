/*
 * Extends the library tab strip so the tab of the current page can use its own text size, color
 * and background while the other tabs keep the strip's normal values. The selected values start
 * equal to the normal ones, read in the constructor, so nothing looks different until a setter
 * changes them. updateSelectedTab restyles every tab; it runs when a page is selected, after the
 * tabs are rebuilt, and after each setter.
 */
package com.tellenor.crossd.component;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 当前页的标签使用选中的字号、颜色和背景，其余标签用普通样式
 */
public class PagerSlidingTabStrip extends com.astuetz.PagerSlidingTabStrip {
    private ViewPager pager;
    private int selectedTabTextSize;
    private int selectedTextColor;
    private int tabBackgroundCus;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedTabTextSize = getTextSize();
        selectedTextColor = getTextColor();
        tabBackgroundCus = getTabBackground();
    }

    @Override
    public void setViewPager(ViewPager pager) {
        // Stored before the super call because updateSelectedTab reads it, and the tabs may be
        // rebuilt during super.setViewPager; the setters and notifyDataSetChanged also need
        // setViewPager to have run first.
        this.pager = pager;
        super.setViewPager(pager);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSelectedTab();
            }
        });
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        updateSelectedTab();
    }

    public void setSelectedTabTextSize(int textSizePx) {
        selectedTabTextSize = textSizePx;
        updateSelectedTab();
    }

    public void setSelectedTextColorResource(int resId) {
        selectedTextColor = getResources().getColor(resId);
        updateSelectedTab();
    }

    public void setTabBackgroundCus(int resId) {
        tabBackgroundCus = resId;
        updateSelectedTab();
    }

    private void updateSelectedTab() {
        // The strip's first child holds one view per tab in page order, so child index i matches
        // page i.
        ViewGroup tabsContainer = (ViewGroup) getChildAt(0);
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            View tab = tabsContainer.getChildAt(i);
            boolean selected = i == pager.getCurrentItem();
            tab.setBackgroundResource(selected ? tabBackgroundCus : getTabBackground());
            if (tab instanceof TextView) {
                ((TextView) tab).setTextSize(TypedValue.COMPLEX_UNIT_PX, selected ? selectedTabTextSize : getTextSize());
                ((TextView) tab).setTextColor(selected ? selectedTextColor : getTextColor());
            }
        }
    }
}
