// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

import okhttp3.Response

/** The server answered with a status outside 2xx. */
class ResponseException(message: String?, val response: Response) : HttpException(message)
