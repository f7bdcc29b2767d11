/*
 * Builds the home screen: a ViewPager of three child fragments with a tab strip above it, plus a
 * click handler that opens the photo list. The inflated view and the pager are built once and
 * cached in mainView, so later onCreateView calls reuse them rather than recreating the child
 * fragments. Setup runs in a fixed order: setupFragments fills the title and fragment lists,
 * setupPager hands them to the adapter and binds the tabs, and setupTabs styles the strip that
 * setupPager looked up.
 */
package com.tellenor.crossd.views.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellenor.crossd.R;
import com.tellenor.crossd.adapter.FragmentViewPagerAdapter;
import com.tellenor.crossd.component.PagerSlidingTabStrip;
import com.tellenor.crossd.util.ImageUtil;
import com.tellenor.crossd.views.activity.PhotoListActivity;
import com.tellenor.crossd.views.common.BaseFragment;
import com.tellenor.crossd.views.fragment.home.FragmentHomeAttention;
import com.tellenor.crossd.views.fragment.home.FragmentHomeDistance;
import com.tellenor.crossd.views.fragment.home.FragmentHomeLatest;

import java.util.ArrayList;
import java.util.List;

public class FragmentHome extends BaseFragment implements View.OnClickListener {

    private static final String TAG = "FragmentHome";

    private View mainView;

    private FragmentViewPagerAdapter mPagerAdapter;
    private ViewPager viewPager;
    private PagerSlidingTabStrip tabs;

    private List<String> titleList;
    private List<Fragment> fragmentList;
    private FragmentHomeLatest fragmentHomeLatest;
    private FragmentHomeAttention fragmentHomeAttention;
    private FragmentHomeDistance fragmentHomeDistance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; the cached view keeps its pager and tab state when the
        // view is recreated.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_home, container, false);

            setupFragments();
            setupPager();
            setupTabs();

            setScreenName(TAG);
        }

        // A cached view may still hang on the container it was last added to; removing it first
        // avoids the error Android raises when a view that already has a parent is added again.
        ViewGroup parent = (ViewGroup) mainView.getParent();
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.right_action:
                Intent intent = new Intent();
                intent.setClass(getActivity(), PhotoListActivity.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * Titles and fragments pair by index, so both lists must keep the same order and length for
     * the adapter to label each page correctly.
     */
    public void setupFragments() {
        titleList = new ArrayList<>();
        titleList.add("热门");
        titleList.add("关注");
        titleList.add("附近");
        fragmentList = new ArrayList<>();

        fragmentHomeLatest = new FragmentHomeLatest();
        fragmentHomeAttention = new FragmentHomeAttention();
        fragmentHomeDistance = new FragmentHomeDistance();
        fragmentList.add(fragmentHomeLatest);
        fragmentList.add(fragmentHomeAttention);
        fragmentList.add(fragmentHomeDistance);
    }

    private void setupPager() {
        tabs = (PagerSlidingTabStrip) mainView.findViewById(R.id.tabs);
        viewPager = (ViewPager) mainView.findViewById(R.id.view_pager);

        // The child fragment manager makes the page fragments owned by this fragment rather than
        // by the host activity.
        mPagerAdapter = new FragmentViewPagerAdapter(getChildFragmentManager(), fragmentList, titleList);
        viewPager.setAdapter(mPagerAdapter);
        tabs.setViewPager(viewPager);
    }

    private void setupTabs() {
        // With the underline and indicator at zero height, the selected tab is set apart only by
        // its text color and the custom tab background.
        tabs.setUnderlineHeight(0);
        tabs.setIndicatorHeight(ImageUtil.dip2px(getActivity(), 0));
        tabs.setDividerColorResource(R.color.transparent);
        tabs.setTextSize(ImageUtil.sp2px(getActivity(), 16));
        tabs.setSelectedTabTextSize(ImageUtil.sp2px(getActivity(), 16));
        tabs.setTextColorResource(R.color.text_black);
        tabs.setSelectedTextColorResource(R.color.white);
        tabs.setTabBackgroundCus(R.drawable.shape_red_red);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
