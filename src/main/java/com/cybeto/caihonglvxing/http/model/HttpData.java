package com.cybeto.caihonglvxing.http.model;

import java.util.Map;

/**
 *    desc   : 统一接口数据结构
 *
 * Envelope of every server reply: {"code": .., "message": "..", "data": ..}. Code 200 is success,
 * 1001 means the token is no longer valid (the user must log in again), 401 is a refused
 * (logged-out or disabled) user. Java, so that callers may use both getData() and .data.
 */
public class HttpData<T> {

    /** 业务成功码 */
    private static final int CODE_SUCCESS = 200;
    /** 登录失效码 */
    private static final int CODE_TOKEN_INVALIDATION = 1001;

    /** 返回码 */
    private int code;
    /** 提示语 */
    private String message;
    /** 数据 */
    private T data;

    /** 响应头，由 RequestHandler 填入，不属于报文 */
    private transient Map<String, String> responseHeaders;

    public int getCode() {
        return code;
    }

    /**
     * Never null: a reply without a message gives "".
     */
    public String getMessage() {
        return message == null ? "" : message;
    }

    public T getData() {
        return data;
    }

    public Map<String, String> getResponseHeaders() {
        return responseHeaders;
    }

    public void setResponseHeaders(Map<String, String> responseHeaders) {
        this.responseHeaders = responseHeaders;
    }

    /**
     * 是否请求成功
     */
    public boolean isRequestSuccess() {
        return code == CODE_SUCCESS;
    }

    /**
     * Same check as isRequestSuccess().
     */
    public boolean succeed() {
        return isRequestSuccess();
    }

    /**
     * 是否 Token 失效
     */
    public boolean isTokenInvalidation() {
        return code == CODE_TOKEN_INVALIDATION;
    }
}
