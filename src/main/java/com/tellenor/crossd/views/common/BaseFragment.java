/*
 * Base fragment that reports each screen to the MobclickAgent analytics SDK, starting a page on
 * resume and ending it on pause under the name a subclass passes to setScreenName.
 */
package com.tellenor.crossd.views.common;

import android.content.Intent;
import android.support.v4.app.Fragment;

import com.umeng.analytics.MobclickAgent;

public class BaseFragment extends Fragment {

    /**
     * Set by subclasses in onCreateView, which runs before onResume.
     */
    private String screenName;

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart(screenName);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(screenName);
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
