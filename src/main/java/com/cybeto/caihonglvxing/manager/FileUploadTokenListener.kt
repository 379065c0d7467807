/*
 * Handles the reply to the upload-token request for file uploads. A successful reply with a
 * non-empty token starts QiniuUploadManager.performUpload with the stored file, key and listeners.
 * A rejected request, a blank token or a transport error each reports a single failure.
 */
package com.cybeto.caihonglvxing.manager

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.OnHttpListener
import java.io.File
import timber.log.Timber

/**
 * 文件上传Token获取监听器
 * 用于获取token后执行实际的文件上传操作
 */
class FileUploadTokenListener(
    private val failureListener: (Throwable) -> Unit,
    private val file: File,
    private val key: String,
    private val progressListener: (Double) -> Unit,
    private val successListener: (String) -> Unit
) : OnHttpListener<HttpData<String>> {

    override fun onHttpSuccess(result: HttpData<String>) {
        if (result.isRequestSuccess) {
            val token = result.data
            // isNullOrEmpty covers both a missing data field and an empty string, and either one
            // is reported as a token failure.
            if (!token.isNullOrEmpty()) {
                Timber.d("获取token成功，开始上传文件")
                QiniuUploadManager.performUpload(
                    file = file,
                    key = key,
                    token = token,
                    progressListener = progressListener,
                    successListener = successListener,
                    failureListener = failureListener,
                )
            } else {
                Timber.e("获取上传token失败：token为空")
                failureListener(Exception("获取上传token失败"))
            }
        } else {
            Timber.e("获取token失败: ${result.message}")
            failureListener(Exception(result.message ?: "获取上传token失败"))
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        Timber.e(throwable, "获取token请求失败")
        failureListener(throwable)
    }
}
