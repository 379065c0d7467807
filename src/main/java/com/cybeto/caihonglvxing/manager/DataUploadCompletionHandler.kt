/*
 * Turns a storage-service completion callback for byte-array uploads into one listener call: on
 * success, a URL made of QiniuUploadManager.QINIU_DOMAIN followed by the stored key; on failure,
 * an exception.
 */
package com.cybeto.caihonglvxing.manager

import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCompletionHandler
import org.json.JSONObject
import timber.log.Timber

/**
 * 七牛云数据上传完成回调处理器（字节数组上传）
 * 处理上传成功/失败的回调逻辑
 */
class DataUploadCompletionHandler(
    private val successListener: (String) -> Unit,
    private val failureListener: (Throwable) -> Unit,
) : UpCompletionHandler {
    override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) {
        // A null ResponseInfo counts as failure, because the safe call then yields null, which is
        // not equal to true.
        if (info?.isOK == true) {
            // optString 在缺少字段时返回空串，此时回退到上传时的 key
            val fileKey = response?.optString("key")?.takeIf { it.isNotEmpty() } ?: key
            val fileUrl = "${QiniuUploadManager.QINIU_DOMAIN}${fileKey}"

            Timber.d("数据上传成功: $fileUrl")
            Timber.d("响应信息: $response")

            successListener(fileUrl)
        } else {
            val error = info?.error ?: "上传失败"
            Timber.e("数据上传失败: $error")
            Timber.e("详细信息: ${info?.toString()}")
            failureListener(Exception(error))
        }
    }
}
