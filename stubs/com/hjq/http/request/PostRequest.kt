// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.request

import androidx.lifecycle.LifecycleOwner
import com.hjq.http.config.IRequestServer
import okhttp3.Request

/** POST: the api object's fields go out as the body the server's getBodyType() makes (JSON). */
class PostRequest(lifecycleOwner: LifecycleOwner) : ApiRequest<PostRequest>(lifecycleOwner) {

    override fun createRequest(server: IRequestServer, url: String, params: Map<String, Any>): Request =
        newRequestBuilder(url).post(server.getBodyType().createRequestBody(params)).build()
}
