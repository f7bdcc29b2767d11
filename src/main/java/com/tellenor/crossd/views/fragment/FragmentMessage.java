/*
 * Message tab fragment: builds its layout once, sets the title, places a FragmentNotificationList
 * in the message container, and returns the same cached view every time the framework asks for
 * one.
 */
package com.tellenor.crossd.views.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellenor.crossd.R;
import com.tellenor.crossd.views.common.BaseFragment;
import com.tellenor.crossd.views.fragment.message.FragmentNotificationList;

/**
 * 消息：标题栏下面是通知列表
 */
public class FragmentMessage extends BaseFragment {

    private static final String TAG = "FragmentMessage";

    private View mainView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view survives view recreation, for example when the tab is left and reopened, so the
        // child fragment is added only the first time.
        if (mainView == null) {
            mainView = inflater.inflate(R.layout.fragment_message, container, false);
            setScreenName(TAG);

            TextView titleView = (TextView) mainView.findViewById(R.id.header_title);
            titleView.setText(getResources().getString(R.string.message_tab));

            getChildFragmentManager().beginTransaction()
                    .replace(R.id.message_container, new FragmentNotificationList())
                    .commit();
        }

        // 缓存的mainView需要先从原来的parent删除
        ViewGroup parent = (ViewGroup) mainView.getParent();
        // A view still attached to its old parent would make the new container's addView throw
        // IllegalStateException.
        if (parent != null) {
            parent.removeView(mainView);
        }
        return mainView;
    }
}
