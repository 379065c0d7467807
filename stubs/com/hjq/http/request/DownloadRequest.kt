// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.request

import androidx.lifecycle.LifecycleOwner
import com.hjq.http.exception.NullBodyException
import com.hjq.http.exception.ResponseException
import com.hjq.http.listener.OnDownloadListener
import com.hjq.http.model.HttpMethod
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * Downloads [url] into a file, reporting progress in percent. With resumableTransfer(true) an
 * existing part of the file is kept and only the rest is asked for (HTTP Range); a server that
 * answers with the whole file overwrites it. Nothing happens until start() is called.
 */
class DownloadRequest(lifecycleOwner: LifecycleOwner) : HttpRequest<DownloadRequest>(lifecycleOwner) {

    private var method = HttpMethod.GET
    private var file: File? = null
    private var url: String? = null
    private var resumable = false
    private var listener: OnDownloadListener? = null

    fun method(method: HttpMethod): DownloadRequest = apply { this.method = method }

    fun file(file: File): DownloadRequest = apply { this.file = file }

    fun url(url: String): DownloadRequest = apply { this.url = url }

    fun resumableTransfer(resumable: Boolean): DownloadRequest = apply { this.resumable = resumable }

    fun listener(listener: OnDownloadListener): DownloadRequest = apply { this.listener = listener }

    fun start() {
        val file = file ?: throw IllegalStateException("file() must be called before start()")
        val url = url ?: throw IllegalStateException("url() must be called before start()")
        runOnMain {
            if (isDestroyed()) {
                return@runOnMain
            }
            listener?.onDownloadStart(file)
            val offset = if (resumable && file.isFile) file.length() else 0L
            val call: Call
            try {
                val builder = newRequestBuilder(url).method(method.name, null)
                if (offset > 0) {
                    builder.header("Range", "bytes=$offset-")
                }
                call = config.client.newCall(builder.build())
            } catch (e: Exception) {
                deliverFail(file, e)
                return@runOnMain
            }
            val observer = bind(call)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    postToMain {
                        unbind(observer)
                        deliverFail(file, e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    try {
                        response.use { save(it, file, offset) }
                    } catch (t: Throwable) {
                        postToMain {
                            unbind(observer)
                            deliverFail(file, t)
                        }
                        return
                    }
                    postToMain {
                        unbind(observer)
                        if (isDestroyed()) {
                            return@postToMain
                        }
                        listener?.onDownloadSuccess(file)
                        listener?.onDownloadEnd(file)
                    }
                }
            })
        }
    }

    /** Writes the body to [file] on the calling (network) thread. */
    private fun save(response: Response, file: File, offset: Long) {
        // Nothing here checks the written file against a checksum. The library's download request
        // can be given an md5, and a mismatch then fails with FileMd5Exception; this stub never
        // throws it.
        if (!response.isSuccessful) {
            throw ResponseException(response.message, response)
        }
        val body = response.body ?: throw NullBodyException(response.message)
        val append = offset > 0 && response.code == 206
        var written = if (append) offset else 0L
        val total = if (body.contentLength() >= 0) written + body.contentLength() else -1L
        file.parentFile?.mkdirs()
        var lastProgress = -1
        FileOutputStream(file, append).use { output ->
            body.byteStream().use { input ->
                val buffer = ByteArray(8192)
                while (true) {
                    val count = input.read(buffer)
                    if (count == -1) {
                        break
                    }
                    output.write(buffer, 0, count)
                    written += count
                    if (total > 0) {
                        val progress = (written * 100 / total).toInt()
                        if (progress != lastProgress) {
                            lastProgress = progress
                            postToMain {
                                if (!isDestroyed()) {
                                    listener?.onDownloadProgressChange(file, progress)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /** On the main thread: the handler turns the error into the one the listener gets. */
    private fun deliverFail(file: File, throwable: Throwable) {
        if (isDestroyed()) {
            return
        }
        val error = config.handler?.downloadFail(this, throwable) ?: throwable
        listener?.onDownloadFail(file, error)
        listener?.onDownloadEnd(file)
    }
}
