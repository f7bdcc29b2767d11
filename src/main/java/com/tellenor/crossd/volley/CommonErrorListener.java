/*
 * A reusable Volley error listener that only shows the toast for the error type, with no other
 * cleanup.
 */
package com.tellenor.crossd.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;

public class CommonErrorListener implements Response.ErrorListener {
    @Override
    public void onErrorResponse(VolleyError error) {
        VolleyExceptionHelper.helper(error);
    }
}
