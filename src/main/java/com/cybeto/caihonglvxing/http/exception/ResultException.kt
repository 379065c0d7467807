/*
 * HttpException that keeps the HttpData of a failed call, so a handler can read the reply
 * alongside the message.
 */
package com.cybeto.caihonglvxing.http.exception

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.exception.HttpException

/**
 *    desc     : 接口请求异常类
 */
class ResultException : HttpException {
    val httpData: HttpData<*>

    constructor(message: String, data: HttpData<*>) : super(message) {
        httpData = data
    }

    /**
     * Same as the first constructor, but also keeps the underlying cause.
     */
    constructor(message: String, cause: Throwable, data: HttpData<*>) : super(message, cause) {
        httpData = data
    }
}
