// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** The response carried no body. */
class NullBodyException(message: String?) : HttpException(message)
