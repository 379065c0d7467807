package com.cybeto.caihonglvxing.util.compressor

import android.content.Context
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 音频压缩（上传七牛前调用）。
 * Chat voice is recorded by VoiceRecorder as AAC in MPEG-4 already, so no re-encoding is done:
 * the source file is handed back unchanged as the output (callers then keep and upload it).
 */
object AudioCompressor {

    enum class AudioCompressStrategy(val description: String) {
        STANDARD("标准（AAC 原样上传）")
    }

    data class CompressionResult(
        val success: Boolean,
        val outputFile: File,
        val originalSize: Long,
        val compressedSize: Long
    ) {
        val compressedFile: File get() = outputFile
    }

    suspend fun compress(
        context: Context,
        sourceFile: File,
        strategy: AudioCompressStrategy?
    ): CompressionResult = withContext(Dispatchers.IO) {
        if (!sourceFile.exists()) {
            throw IllegalArgumentException("音频文件不存在: ${sourceFile.absolutePath}")
        }
        val size = sourceFile.length()
        CompressionResult(true, sourceFile, size, size)
    }

    suspend fun compressAudio(
        context: Context,
        file: File,
        strategy: AudioCompressStrategy
    ): CompressionResult {
        if (!file.exists()) {
            return CompressionResult(false, file, 0, 0)
        }
        return compress(context, file, strategy)
    }
}
