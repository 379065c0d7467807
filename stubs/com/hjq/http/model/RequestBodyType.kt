// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.model

import com.google.gson.Gson
import com.hjq.http.config.IHttpPostBodyStrategy
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

enum class RequestBodyType : IHttpPostBodyStrategy {
    /** The fields go out as one JSON object. */
    JSON {
        override fun createRequestBody(params: Map<String, Any>): RequestBody =
            Gson().toJson(params).toRequestBody("application/json; charset=utf-8".toMediaType())
    }
}
