/*
 * Base for screens: reports each resume and pause to the Umeng analytics agent and lets the
 * header's left_action button close the screen.
 */
package com.tellenor.crossd.views.common;

import android.app.Activity;
import android.view.View;

import com.tellenor.crossd.R;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends Activity implements View.OnClickListener {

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

    @Override
    public void onClick(View v) {
        // Subclasses that override onClick without calling super, as LoginActivity does, must
        // handle left_action themselves.
        if (v.getId() == R.id.left_action) {
            finish();
        }
    }
}
