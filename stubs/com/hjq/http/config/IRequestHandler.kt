// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.config

import com.hjq.http.request.HttpRequest
import okhttp3.Response
import java.lang.reflect.Type

interface IRequestHandler {
    /** Turns the response into the object the listener expects (its generic argument is [type]). */
    @Throws(Throwable::class)
    fun requestSuccess(httpRequest: HttpRequest<*>, response: Response, type: Type): Any

    fun requestFail(httpRequest: HttpRequest<*>, throwable: Throwable): Throwable

    fun downloadFail(httpRequest: HttpRequest<*>, throwable: Throwable): Throwable
}
