package com.cybeto.caihonglvxing.util.compressor

import android.content.Context
import android.media.MediaMetadataRetriever
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 视频压缩（上传前调用）。
 * No re-encoding is done: the file is checked to be a readable video (MediaMetadataRetriever)
 * and handed back unchanged as the output, so callers upload the original.
 */
object VideoCompressor {

    enum class VideoCompressStrategy(val description: String) {
        STANDARD("标准（原视频上传）")
    }

    data class CompressionResult(
        val success: Boolean,
        val outputFile: File,
        val originalSize: Long,
        val compressedSize: Long
    ) {
        val compressedFile: File get() = outputFile
    }

    /**
     * Throws when the file is missing or is not a readable video; onProgress gets 1.0 when done.
     */
    suspend fun compress(
        context: Context,
        file: File,
        strategy: VideoCompressStrategy?,
        onProgress: (Float) -> Unit
    ): CompressionResult {
        val result = withContext(Dispatchers.IO) {
            if (!file.exists()) {
                throw IllegalArgumentException("视频文件不存在: ${file.absolutePath}")
            }
            val retriever = MediaMetadataRetriever()
            try {
                retriever.setDataSource(file.absolutePath)
                if (retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO) == null) {
                    throw IllegalArgumentException("不是有效的视频文件: ${file.name}")
                }
            } finally {
                retriever.release()
            }
            val size = file.length()
            CompressionResult(true, file, size, size)
        }
        onProgress(1f)
        return result
    }

    suspend fun compressVideo(
        context: Context,
        file: File,
        strategy: VideoCompressStrategy
    ): CompressionResult {
        return try {
            compress(context, file, strategy) {}
        } catch (e: Exception) {
            Timber.w(e, "视频检查失败，按原文件处理")
            CompressionResult(false, file, file.length(), file.length())
        }
    }
}
