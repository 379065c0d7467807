/*
 * Handles the reply to the upload-token request for byte-array uploads. A successful reply with a
 * non-empty token hands the stored data, key and listeners to
 * QiniuUploadManager.performDataUpload. A rejected request, a missing token or a transport error
 * each ends in a single failureListener call.
 */
package com.cybeto.caihonglvxing.manager

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.OnHttpListener
import timber.log.Timber

/**
 * 数据上传Token获取监听器
 * 用于获取token后执行数据上传操作
 */
class DataUploadTokenListener(
    private val failureListener: (Throwable) -> Unit,
    private val data: ByteArray,
    private val key: String,
    private val progressListener: (Double) -> Unit,
    private val successListener: (String) -> Unit
) : OnHttpListener<HttpData<String>> {

    override fun onHttpSuccess(result: HttpData<String>) {
        if (result.isRequestSuccess) {
            val token = result.data
            // isNullOrEmpty rejects both a missing data field and an empty string, so the upload
            // only starts with a non-empty token.
            if (!token.isNullOrEmpty()) {
                Timber.d("获取token成功，开始上传数据")
                QiniuUploadManager.performDataUpload(
                    data = data,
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
            // A null server message falls back to the generic token-failure text.
            failureListener(Exception(result.message ?: "获取上传token失败"))
        }
    }

    /**
     * Transport-level failures pass the original throwable on unchanged.
     */
    override fun onHttpFail(throwable: Throwable) {
        Timber.e(throwable, "获取token请求失败")
        failureListener(throwable)
    }
}
