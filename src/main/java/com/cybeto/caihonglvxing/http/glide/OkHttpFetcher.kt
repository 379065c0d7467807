/*
 * Glide data fetcher that loads a GlideUrl through an OkHttp call. loadData copies the URL's
 * headers into a request and enqueues it, and the async Callback methods pass the stream or the
 * error to Glide's callback. The body and stream are kept in fields so cleanup can close them
 * after Glide has read the data. The call is kept so cancel can stop it.
 */
package com.cybeto.caihonglvxing.http.glide

import com.bumptech.glide.Priority
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.HttpException
import com.bumptech.glide.load.data.DataFetcher
import com.bumptech.glide.load.model.GlideUrl
import com.bumptech.glide.util.ContentLengthInputStream
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import java.io.IOException
import java.io.InputStream

/**
 *    desc   : 使用 OkHttp 拉取图片数据流
 */
class OkHttpFetcher(private val factory: Call.Factory, private val url: GlideUrl) : DataFetcher<InputStream>, Callback {

    private var inputStream: InputStream? = null
    private var responseBody: ResponseBody? = null
    private var callback: DataFetcher.DataCallback<in InputStream>? = null

    @Volatile
    private var call: Call? = null

    override fun loadData(priority: Priority, callback: DataFetcher.DataCallback<in InputStream>) {
        val builder = Request.Builder().url(url.toStringUrl())
        for ((key, value) in url.headers) {
            builder.addHeader(key, value)
        }
        this.callback = callback
        val newCall = factory.newCall(builder.build())
        call = newCall
        newCall.enqueue(this)
    }

    override fun onFailure(call: Call, e: IOException) {
        callback?.onLoadFailed(e)
    }

    override fun onResponse(call: Call, response: Response) {
        val body = response.body
        responseBody = body
        // A non-2xx reply or a missing body fails with the HTTP message and status code. The body
        // is stored first so that cleanup still closes it.
        if (!response.isSuccessful || body == null) {
            callback?.onLoadFailed(HttpException(response.message, response.code))
            return
        }
        // Wraps the stream with the declared content length, which OkHttp gives as -1 when
        // unknown.
        val stream = ContentLengthInputStream.obtain(body.byteStream(), body.contentLength())
        inputStream = stream
        callback?.onDataReady(stream)
    }

    override fun cleanup() {
        try {
            inputStream?.close()
        } catch (ignored: IOException) {
        }
        responseBody?.close()
        callback = null
    }

    override fun cancel() {
        call?.cancel()
    }

    override fun getDataClass(): Class<InputStream> = InputStream::class.java

    override fun getDataSource(): DataSource = DataSource.REMOTE
}
