// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.request

import androidx.lifecycle.LifecycleOwner
import com.hjq.http.config.IRequestServer
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/** GET: the api object's fields go out as query parameters. */
class GetRequest(lifecycleOwner: LifecycleOwner) : ApiRequest<GetRequest>(lifecycleOwner) {

    override fun createRequest(server: IRequestServer, url: String, params: Map<String, Any>): Request {
        val httpUrl = url.toHttpUrl().newBuilder()
        for ((key, value) in params) {
            httpUrl.addQueryParameter(key, queryValue(value))
        }
        return newRequestBuilder(url).url(httpUrl.build()).get().build()
    }
}
