// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** The request was cancelled or broke off. */
class CancelException(message: String?, cause: Throwable?) : HttpException(message, cause)
