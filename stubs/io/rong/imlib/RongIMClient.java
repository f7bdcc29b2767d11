// Stand-in for the Rong IM client library's types: the connect callback and its error code.
package io.rong.imlib;

public class RongIMClient {
    public interface ConnectCallback {
        void onTokenIncorrect();
        void onSuccess(String userId);
        void onError(ErrorCode errorCode);
    }

    /** No connection error can happen in the stand-in, so there is no code to report. */
    public enum ErrorCode {}
}
