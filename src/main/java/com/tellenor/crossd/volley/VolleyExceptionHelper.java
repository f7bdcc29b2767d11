/*
 * Maps Volley error classes to one of two short toasts, one for connection and timeout problems
 * and one for auth, server and parse failures. It uses the application context, so it needs no
 * activity.
 */
package com.tellenor.crossd.volley;

import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.tellenor.crossd.component.MyApplication;

public class VolleyExceptionHelper {

    public static void helper(VolleyError error) {
        // NoConnectionError extends NetworkError, so it is checked first, though both show the
        // same text; a plain VolleyError matches no branch and shows nothing.
        if (error instanceof NoConnectionError) {
            showToast("网络不给力");
        } else if (error instanceof NetworkError) {
            showToast("网络不给力");
        } else if (error instanceof AuthFailureError) {
            showToast("糟糕，系统好像有问题了");
        } else if (error instanceof ServerError) {
            showToast("糟糕，系统好像有问题了");
        } else if (error instanceof ParseError) {
            showToast("糟糕，系统好像有问题了");
        } else if (error instanceof TimeoutError) {
            showToast("网络不给力");
        }
    }

    private static void showToast(String msg) {
        Toast.makeText(MyApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
    }
}
