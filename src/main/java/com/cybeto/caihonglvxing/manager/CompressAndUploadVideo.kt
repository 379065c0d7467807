/*
 * Uploads a video through QiniuUploadManager, compressing it first with VideoCompressor when a
 * strategy is given, and reports one combined progress value. Compression fills the lower half of
 * that range and upload fills the upper half. Only a newly produced compressed copy is deleted, by
 * either upload callback or the catch block.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cybeto.caihonglvxing.util.compressor.VideoCompressor
import com.hjq.http.lifecycle.ApplicationLifecycle
import timber.log.Timber
import java.io.File

/**
 * 压缩视频并上传
 */
internal suspend fun compressAndUploadVideo(
    context: Context,
    videoFile: File,
    uploadKey: String,
    compressStrategy: VideoCompressor.VideoCompressStrategy?,
    onCompressed: ((VideoCompressor.CompressionResult) -> Unit)?,
    onProgress: ((Double) -> Unit)?,
    onSuccess: (String) -> Unit,
    onFailure: (Throwable) -> Unit
) {
    // Stays null if VideoCompressor.compress throws, so the catch block deletes nothing in that
    // case.
    var compressedFile: File? = null

    try {
        // 🔧 视频压缩
        val fileToUpload = if (compressStrategy != null) {

            // 使用视频压缩器（进度占50%）
            val result = VideoCompressor.compress(
                context,
                videoFile,
                compressStrategy,
                { p: Float ->
                    // 压缩进度映射到 0-50%
                    onProgress?.invoke(p * 0.5)
                }
            )

            onCompressed?.invoke(result)
            Timber.d("✅ $result")
            result.compressedFile
        } else {
            videoFile
        }

        // 记录压缩文件（与原文件相同时不清理）
        compressedFile = if (fileToUpload != videoFile) fileToUpload else null

        // 🔧 使用原有方法上传
        val lifecycleOwner = context as? LifecycleOwner
            ?: ApplicationLifecycle.getInstance()

        // Upload progress is shifted into the upper half, so an upload value of 0.4 reports 0.5 +
        // 0.2 = 0.7, while compression progress was halved, so 0.6 during compression reports 0.3.
        QiniuUploadManager.uploadFile(
            lifecycleOwner,
            fileToUpload,
            uploadKey,
            { p: Double -> onProgress?.invoke(0.5 + p * 0.5) },
            { url: String ->
                // 上传成功后立即删除压缩文件
                compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
                onSuccess(url)
            },
            { error: Throwable ->
                // 上传失败也删除压缩文件
                compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
                onFailure(error)
            }
        )

    } catch (e: Exception) {
        Timber.e(e, "❌ 视频处理失败")
        compressedFile?.let { QiniuUploadManager.deleteIfExists(it) }
        onFailure(e)
    }
}
