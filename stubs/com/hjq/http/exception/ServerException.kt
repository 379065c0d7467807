// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** The server could not be reached although a network is up. */
class ServerException(message: String?, cause: Throwable?) : HttpException(message, cause)
