// Stand-in for the Qiniu upload SDK: the registry serves only 7.5.2, which lacks the 8.x members this
// app calls (putThreshold, useConcurrentResumeUpload, resumeUploadVersion); only the called members.
package com.qiniu.android.http

class ResponseInfo(val statusCode: Int, val error: String?) {

    val isOK: Boolean
        get() = statusCode == 200 && error == null

    override fun toString(): String = "{statusCode:$statusCode, error:$error}"
}
