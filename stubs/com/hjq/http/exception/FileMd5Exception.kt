// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.exception

/** A downloaded file does not match the expected checksum. */
class FileMd5Exception(message: String?) : HttpException(message)
