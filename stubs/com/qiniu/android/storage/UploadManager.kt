// Stand-in for the Qiniu upload SDK: the registry serves only 7.5.2, which lacks the 8.x members this
// app calls (putThreshold, useConcurrentResumeUpload, resumeUploadVersion); only the called members.
// The upload is a real form upload (multipart POST of token, key and file) to the host that the
// system property qiniu.upload.host names; the answer is read as the SDK's JSON ({"key": ...}).
package com.qiniu.android.storage

import android.os.Handler
import android.os.Looper
import com.qiniu.android.http.ResponseInfo
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.io.File
import kotlin.concurrent.thread

class UploadManager(private val configuration: Configuration) {

    companion object {
        const val UPLOAD_HOST_PROPERTY = "qiniu.upload.host"
        private val client = OkHttpClient()
    }

    fun put(data: ByteArray, key: String?, token: String, handler: UpCompletionHandler, options: UploadOptions?) {
        upload(data.toRequestBody(OCTET), key, token, handler, options)
    }

    fun put(file: File, key: String?, token: String, handler: UpCompletionHandler, options: UploadOptions?) {
        upload(file.asRequestBody(OCTET), key, token, handler, options)
    }

    private fun upload(body: RequestBody, key: String?, token: String, handler: UpCompletionHandler, options: UploadOptions?) {
        val main = Handler(Looper.getMainLooper())
        thread {
            var info: ResponseInfo
            var json: JSONObject? = null
            try {
                val host = System.getProperty(UPLOAD_HOST_PROPERTY) ?: throw IllegalStateException("no upload host set")
                val form = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("token", token)
                if (key != null) form.addFormDataPart("key", key)
                options?.params?.forEach { (name, value) -> form.addFormDataPart(name, value) }
                form.addFormDataPart("file", key ?: "file", body)
                client.newCall(Request.Builder().url(host).post(form.build()).build()).execute().use { response ->
                    val text = response.body?.string().orEmpty()
                    json = runCatching { JSONObject(text) }.getOrNull()
                    info = ResponseInfo(response.code, if (response.isSuccessful) null else (json?.optString("error") ?: text))
                }
                if (info.isOK) main.post { options?.progressHandler?.progress(key, 1.0) }
            } catch (e: Exception) {
                info = ResponseInfo(-1, e.message ?: e.toString())
            }
            main.post { handler.complete(json?.optString("key")?.takeIf { it.isNotEmpty() } ?: key, info, json) }
        }
    }
}

private val OCTET = "application/octet-stream".toMediaType()
