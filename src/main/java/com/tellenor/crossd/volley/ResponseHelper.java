/*
 * Tells error bodies apart from data by their opening text and parses error bodies into
 * ErrorResponse.
 */
package com.tellenor.crossd.volley;

import com.google.gson.Gson;

public class ResponseHelper {

    public static boolean isSuccess(String response) {
        // Only a body that begins exactly with {"code": counts as a failure, so leading whitespace
        // makes it count as success.
        if (response.startsWith("{\"code\":")) {
            return false;
        }
        return true;
    }

    public static ErrorResponse getErrorResponse(String response) {
        return new Gson().fromJson(response, ErrorResponse.class);
    }
}
