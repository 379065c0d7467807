// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
// Java, so that overrides may choose the nullability of each parameter (both forms occur in the app).
package com.hjq.http.listener;

import com.hjq.http.config.IRequestApi;

import okhttp3.Call;

/**
 * Receives the outcome of a request, on the main thread. Two families of callbacks exist:
 * onHttpStart / onHttpSuccess / onHttpFail / onHttpEnd, and onSucceed / onFail / onEnd, which the
 * first family hands on to unless it is overridden.
 */
public interface OnHttpListener<T> {

    default void onHttpStart(IRequestApi api) {
    }

    default void onHttpSuccess(T result) {
        onSucceed(result);
    }

    default void onHttpFail(Throwable throwable) {
        onFail(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
    }

    default void onHttpEnd(IRequestApi api) {
    }

    default void onSucceed(T result) {
    }

    default void onFail(Exception e) {
    }

    default void onEnd(Call call) {
    }
}
