// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http

import androidx.lifecycle.LifecycleOwner
import com.hjq.http.request.DownloadRequest
import com.hjq.http.request.GetRequest
import com.hjq.http.request.PostRequest

/** Entry point: a request builder bound to a lifecycle owner; the request is dropped when the owner is destroyed. */
object EasyHttp {
    @JvmStatic
    fun get(lifecycleOwner: LifecycleOwner): GetRequest = GetRequest(lifecycleOwner)

    @JvmStatic
    fun post(lifecycleOwner: LifecycleOwner): PostRequest = PostRequest(lifecycleOwner)

    @JvmStatic
    fun download(lifecycleOwner: LifecycleOwner): DownloadRequest = DownloadRequest(lifecycleOwner)
}
