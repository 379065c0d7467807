// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.config

interface IRequestServer {
    fun getHost(): String

    fun getBodyType(): IHttpPostBodyStrategy
}
