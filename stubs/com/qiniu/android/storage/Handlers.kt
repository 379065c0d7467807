// Stand-in for the Qiniu upload SDK: the registry serves only 7.5.2, which lacks the 8.x members this
// app calls (putThreshold, useConcurrentResumeUpload, resumeUploadVersion); only the called members.
package com.qiniu.android.storage

import com.qiniu.android.http.ResponseInfo
import org.json.JSONObject

fun interface UpCompletionHandler {
    fun complete(key: String?, info: ResponseInfo?, response: JSONObject?)
}

fun interface UpProgressHandler {
    fun progress(key: String?, percent: Double)
}

fun interface UpCancellationSignal {
    fun isCancelled(): Boolean
}

class UploadOptions(
    val params: Map<String, String>?,
    val mimeType: String?,
    val checkCrc: Boolean,
    val progressHandler: UpProgressHandler?,
    val cancellationSignal: UpCancellationSignal?
)
