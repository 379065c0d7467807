// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** Base of the request errors; its message can be replaced after the fact. */
open class HttpException : Exception {

    private var replacedMessage: String? = null

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)

    override val message: String?
        get() = replacedMessage ?: super.message

    fun setMessage(message: String?) {
        replacedMessage = message
    }
}
