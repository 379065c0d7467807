/*
 * HttpException with only a message and an optional cause, carrying no reply data, unlike
 * ResultException.
 */
package com.cybeto.caihonglvxing.http.exception

import com.hjq.http.exception.HttpException

/**
 *    desc     : Token 过期异常类
 */
class TokenException : HttpException {
    constructor(message: String) : super(message)
    constructor(message: String, cause: Throwable) : super(message, cause)
}
