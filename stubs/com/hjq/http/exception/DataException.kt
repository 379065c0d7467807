// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** The body could not be read or parsed. */
class DataException(message: String?, cause: Throwable?) : HttpException(message, cause)
