/*
 * Uploads an image through QiniuUploadManager, compressing it first with smartCompress when a
 * strategy is given. Only a newly produced compressed copy is tracked for deletion, by the success
 * callback, the failure callback or the catch block, and the caller's file is kept. The context is
 * the upload's lifecycle owner if it is one, otherwise the application lifecycle is used.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.hjq.http.lifecycle.ApplicationLifecycle
import timber.log.Timber
import java.io.File

/**
 * 压缩图片并上传（带缓存管理）
 */
internal suspend fun compressAndUploadImage(
    context: Context,
    imageFile: File,
    uploadKey: String,
    compressStrategy: QiniuUploadManager.CompressStrategy?,
    onCompressed: ((QiniuUploadManager.CompressionResult) -> Unit)?,
    onProgress: (Double) -> Unit,
    onSuccess: (String) -> Unit,
    onFailure: (Throwable) -> Unit
) {

    // Set only after compression returns, so if smartCompress throws, the catch block has nothing
    // to delete.
    var compressedFile: File? = null

    try {
        val fileToUpload = if (compressStrategy != null) {
            val result = QiniuUploadManager.smartCompress(context, imageFile, compressStrategy)
            onCompressed?.invoke(result)
            Timber.d("✅ $result")
            result.compressedFile
        } else {
            imageFile
        }

        // 只有压缩生成的新文件才需要清理，原文件保留
        compressedFile = if (fileToUpload != imageFile) fileToUpload else null

        // 使用原有方法上传
        val lifecycleOwner = context as? LifecycleOwner
            ?: ApplicationLifecycle.getInstance()

        // Each result callback deletes the compressed copy before passing the URL or the error on
        // to the caller.
        QiniuUploadManager.uploadFile(
            lifecycleOwner,
            fileToUpload,
            uploadKey,
            onProgress,
            { url ->
                // 上传成功后立即删除压缩文件（释放空间）
                compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
                onSuccess(url)
            },
            { error ->
                // 上传失败也删除压缩文件
                compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
                onFailure(error)
            }
        )

    } catch (e: Exception) {
        Timber.e(e, "❌ 图片处理失败")
        compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
        onFailure(e)
    }
}
