/*
 * A progress dialog that shows a message. The two-argument constructor makes it cancelable, and
 * the three-argument one lets the caller decide whether it can be cancelled.
 */
package com.tellenor.crossd.component;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 带文字的等待框
 */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context, String message) {
        this(context, message, true);
    }

    public WaitingDialog(Context context, String message, boolean cancelable) {
        super(context);
        setMessage(message);
        setCancelable(cancelable);
    }
}
