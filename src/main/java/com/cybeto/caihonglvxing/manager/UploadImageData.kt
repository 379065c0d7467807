/*
 * Uploads an in-memory image byte array through QiniuUploadManager.uploadData, with no temporary
 * file to clean up.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.hjq.http.lifecycle.ApplicationLifecycle
import timber.log.Timber

internal fun uploadImageData(
    context: Context,
    imageData: ByteArray,
    uploadKey: String,
    onSuccess: (String) -> Unit,
    onFailure: (Throwable) -> Unit,
    onProgress: (Double) -> Unit
) {
    try {
        // The context is the lifecycle owner if it is one, else the application lifecycle.
        val lifecycleOwner = context as? LifecycleOwner
            ?: ApplicationLifecycle.getInstance()


        QiniuUploadManager.uploadData(
            lifecycleOwner,
            imageData,
            uploadKey,
            onProgress,
            onSuccess,
            onFailure
        )

    } catch (e: Exception) {
        // Exceptions raised while starting the upload go to the same onFailure callback.
        Timber.e(e, "❌ 图片数据上传失败")
        onFailure(e)

    }
}
