// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
// Java, so that onFail may be overridden with Exception as well as Exception? (both occur).
package com.hjq.http.listener;

import com.hjq.http.config.IRequestApi;

/**
 * Older callback form: the outcome arrives in onSucceed / onFail; start, end and the default
 * success and failure handling go to the wrapped listener (the screen that made the request).
 */
public class HttpCallback<T> implements OnHttpListener<T> {

    private final OnHttpListener mSource;

    public HttpCallback(OnHttpListener source) {
        mSource = source;
    }

    @Override
    public void onHttpStart(IRequestApi api) {
        if (mSource != null) {
            mSource.onHttpStart(api);
        }
    }

    @Override
    public void onHttpSuccess(T result) {
        onSucceed(result);
    }

    @Override
    public void onHttpFail(Throwable throwable) {
        onFail(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
    }

    @Override
    public void onHttpEnd(IRequestApi api) {
        if (mSource != null) {
            mSource.onHttpEnd(api);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSucceed(T result) {
        if (mSource != null) {
            mSource.onHttpSuccess(result);
        }
    }

    @Override
    public void onFail(Exception e) {
        if (mSource != null) {
            mSource.onHttpFail(e);
        }
    }
}
