// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.config

import okhttp3.RequestBody

/** How the fields of an api object become the body of a POST. */
interface IHttpPostBodyStrategy {
    fun createRequestBody(params: Map<String, Any>): RequestBody
}
