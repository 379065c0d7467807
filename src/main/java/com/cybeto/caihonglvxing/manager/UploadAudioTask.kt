/*
 * Optionally compresses an audio file, then uploads either the original or the compressed copy
 * through QiniuUploadManager.uploadFile. The request is tied to the context's lifecycle when the
 * context is a LifecycleOwner, and to the application lifecycle otherwise. A compressed copy is
 * treated as temporary: it is deleted when the upload reports success or failure, or when a step
 * throws.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import androidx.lifecycle.LifecycleOwner
import com.cybeto.caihonglvxing.util.compressor.AudioCompressor
import com.hjq.http.lifecycle.ApplicationLifecycle
import java.io.File
import timber.log.Timber

/**
 * 压缩音频并上传到七牛云
 * @param compressStrategy 压缩策略，为空时不压缩直接上传原文件
 * @param context Android上下文
 * @param file 原始音频文件
 * @param onCompressComplete 压缩完成回调，返回压缩结果
 * @param key 上传文件的存储路径（key）
 * @param progressListener 上传进度回调
 * @param failureListener 上传失败回调，返回异常信息
 * @param successListener 上传成功回调，返回文件URL
 */
suspend fun QiniuUploadManager.uploadAudioTask(
    compressStrategy: AudioCompressor.AudioCompressStrategy?,
    context: Context,
    file: File,
    onCompressComplete: ((AudioCompressor.CompressionResult) -> Unit)?,
    key: String,
    progressListener: (Double) -> Unit,
    failureListener: (Throwable) -> Unit,
    successListener: (String) -> Unit,
) {
    /**
     * 清理压缩文件的辅助方法
     */
    fun cleanCompressedFile(compressedFile: File?) {
        QiniuUploadManager.run { compressedFile?.deleteIfExists() }
    }

    // Declared outside the try block so the catch block can still delete a copy that was already
    // recorded.
    var compressedFile: File? = null

    try {
        // 音频压缩
        val audioToUpload: File =
            if (compressStrategy == null) {
                // With no strategy, the original file is uploaded as it is and onCompressComplete
                // is never invoked.
                file
            } else {
                val compressionResult =
                    AudioCompressor.compress(
                        context = context,
                        sourceFile = file,
                        strategy = compressStrategy,
                    )

                // 回调压缩结果
                onCompressComplete?.invoke(compressionResult)

                // 记录压缩摘要
                Timber.d("✅ $compressionResult")

                // 使用压缩后的文件
                compressionResult.compressedFile
            }

        // 记录需要清理的压缩文件（如果压缩后文件与原文件不同）
        compressedFile = if (audioToUpload != file) audioToUpload else null

        // 获取LifecycleOwner
        val lifecycleOwner =
            (context as? LifecycleOwner)
                ?: ApplicationLifecycle.getInstance()

        // The wrapped listeners capture compressedFile, so whichever callback fires deletes the
        // temporary copy before calling the caller's listener. The original is kept because
        // compressedFile stays null when the file to upload equals the source file.
        QiniuUploadManager.uploadFile(
            context = lifecycleOwner,
            file = audioToUpload,
            key = key,
            progressListener = progressListener,
            successListener = { url ->
                // 清理压缩文件
                cleanCompressedFile(compressedFile)
                successListener(url)
            },
            failureListener = { throwable ->
                // 失败时也清理压缩文件
                cleanCompressedFile(compressedFile)
                failureListener(throwable)
            },
        )
    } catch (e: Exception) {
        Timber.e(e, "❌ 音频处理失败")
        // 异常时清理压缩文件
        cleanCompressedFile(compressedFile)
        failureListener(e)
    }
}
