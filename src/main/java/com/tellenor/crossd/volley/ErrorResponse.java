/*
 * Shape of a refused answer such as {"code":401,"message":"..."}, whose message LoginActivity
 * shows.
 */
package com.tellenor.crossd.volley;

public class ErrorResponse {
    public int code;
    public String message;
}
