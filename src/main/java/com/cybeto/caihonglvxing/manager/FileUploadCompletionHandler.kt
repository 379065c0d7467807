/*
 * Converts the storage-service completion callback for file uploads into either a success URL or a
 * failure exception for the caller's listeners. The success URL is the configured domain followed
 * by the stored key.
 */
package com.cybeto.caihonglvxing.manager

import com.qiniu.android.http.ResponseInfo
import com.qiniu.android.storage.UpCompletionHandler
import org.json.JSONObject
import timber.log.Timber

/**
 * 七牛云文件上传完成回调处理器
 * 处理上传成功/失败的回调逻辑
 */
class FileUploadCompletionHandler(
    private val successListener: (String) -> Unit,
    private val failureListener: (Throwable) -> Unit
) : UpCompletionHandler {

    override fun complete(key: String?, info: ResponseInfo?, response: JSONObject?) {
        // A missing ResponseInfo is treated as failure, because info?.isOK is then null rather
        // than true.
        if (info?.isOK == true) {
            // 自定义域名/文件key（optString 在缺少字段时返回空串，此时回退到上传时的 key）
            val fileKey = response?.optString("key")?.takeIf { it.isNotEmpty() } ?: key
            val fileUrl = "${QiniuUploadManager.QINIU_DOMAIN}${fileKey}"

            Timber.d("上传成功: $fileUrl")
            Timber.d("响应信息: $response")

            successListener(fileUrl)
        } else {
            // With no error text, or no info at all, the exception carries the fixed fallback
            // message.
            val error = info?.error ?: "上传失败"
            Timber.e("上传失败: $error")
            Timber.e("详细信息: ${info?.toString()}")
            failureListener(Exception(error))
        }
    }
}
