/*
 * Fragment-hosting counterpart of BaseActivity: pairs each resume and pause with the analytics
 * agent's calls, after the framework's own.
 */
package com.tellenor.crossd.views.common;

import android.support.v4.app.FragmentActivity;

import com.umeng.analytics.MobclickAgent;

public class BaseFragmentActivity extends FragmentActivity {

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
