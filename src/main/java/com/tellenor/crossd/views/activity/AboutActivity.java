/*
 * Shows the about screen: a header titled from the about string with a visible back action, the
 * app name followed by the version read through MyApplication, and the logo drawable.
 */
package com.tellenor.crossd.views.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.component.MyApplication;
import com.tellenor.crossd.views.common.BaseActivity;

public class AboutActivity extends BaseActivity {
    private TextView aboutAppNameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView titleView = (TextView) findViewById(R.id.header_title);
        titleView.setText(getResources().getString(R.string.about));
        View backView = findViewById(R.id.left_action);
        backView.setVisibility(View.VISIBLE);
        // The click on the back action goes to the inherited listener, since this class declares
        // no onClick of its own.
        backView.setOnClickListener(this);

        aboutAppNameView = (TextView) findViewById(R.id.activity_about_app_name);
        String versionName = MyApplication.getAppVersionName(this);
        aboutAppNameView.setText("Crossd " + versionName);
        ImageView logoView = (ImageView) findViewById(R.id.activity_about_icon);
        logoView.setImageResource(R.drawable.logo);
    }
}
