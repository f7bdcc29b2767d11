/*
 * Keeps one app-wide Volley queue, created on first use, whose HTTP stack passes every URL through
 * toServer before sending. addToRequestQueue tags each request and enqueues it.
 */
package com.tellenor.crossd.volley;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;
import com.tellenor.crossd.component.MyApplication;

public class MyRequestQueue {
    private static RequestQueue requestQueue;

    public static void addToRequestQueue(Request<?> request, String tag) {
        request.setTag(tag);
        getRequestQueue().add(request);
    }

    private static synchronized RequestQueue getRequestQueue() {
        // The method is synchronized, so two first callers on different threads cannot build two
        // queues.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(MyApplication.getContext(), new HurlStack(new HurlStack.UrlRewriter() {
                @Override
                public String rewriteUrl(String originalUrl) {
                    return toServer(originalUrl);
                }
            }));
        }
        return requestQueue;
    }

    /**
     * 设置了系统属性api.server（如 http://127.0.0.1:8080）时，请求发往该服务器，保留路径和参数
     */
    private static String toServer(String url) {
        String server = System.getProperty("api.server");
        // An unset or empty property leaves every URL unchanged.
        if (server == null || server.length() == 0) {
            return url;
        }
        int pathStart = url.indexOf('/', url.indexOf("://") + 3);
        return server.replaceAll("/+$", "") + (pathStart < 0 ? "/" : url.substring(pathStart));
    }
}
