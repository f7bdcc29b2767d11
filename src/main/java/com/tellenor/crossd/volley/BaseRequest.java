/*
 * Builds Volley string requests from an HTTP method and an optional parameter map. GET puts the
 * parameters in the query string. Other methods return them from getParams, and Volley
 * form-encodes them as the body. Every request gets the same header map and a 20-second timeout
 * with Volley's default retry count and backoff.
 */
package com.tellenor.crossd.volley;

import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

public class BaseRequest {
    private int method;
    /**
     * Stays null when the one-argument constructor is used; a GET then uses the URL unchanged.
     */
    private Map<String, String> paramMap;

    public BaseRequest(int method) {
        this.method = method;
    }

    public BaseRequest(int method, Map<String, String> paramMap) {
        this.method = method;
        this.paramMap = paramMap;
    }

    public StringRequest getRequest(final String url, final Response.Listener<String> listener, final Response.ErrorListener errorListener) {
        StringRequest stringRequest;
        if (method == Request.Method.GET) {
            // GET carries the parameters in the query string
            String newUrl = url;
            if (paramMap != null) {
                Uri uri = Uri.parse(url);
                Uri.Builder builder = uri.buildUpon();
                for (Map.Entry<String, String> entry : paramMap.entrySet()) {
                    builder.appendQueryParameter(entry.getKey(), entry.getValue());
                }
                // Example: a base URL plus limit=50 becomes the URL followed by ?limit=50, with
                // values URL-encoded and in the map's iteration order.
                newUrl =  builder.build().toString();
            }
            stringRequest = new StringRequest(method, newUrl, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return BaseRequest.this.getHeaders();
                }
            };
            // Each attempt waits up to 20 seconds, and retries use Volley's default count and
            // multiplier.
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
        } else {
            stringRequest = new StringRequest(method, url, listener, errorListener) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    return BaseRequest.this.getHeaders();
                }

                @Override
                protected Map<String, String> getParams() throws AuthFailureError {
                    // With a null map, Volley sends no form body.
                    return BaseRequest.this.paramMap;
                }
            };
            stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                    20 * 1000,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
            ));
        }
        return stringRequest;
    }

    /**
     * A new map is built for each call and always holds a single token header.
     */
    private Map<String, String> getHeaders() {
        Map<String, String> headerMap = new HashMap<>();
        headerMap.put("token", "token");
        return headerMap;
    }
}
