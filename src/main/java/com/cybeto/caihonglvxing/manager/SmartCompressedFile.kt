package com.cybeto.caihonglvxing.manager

import android.content.Context
import id.zelory.compressor.Compressor
import java.io.File

/**
 * 智能压缩文件
 * @param context Android上下文
 * @param imageFile 原始图片文件
 * @param strategy 压缩策略
 * @param originalSize 原始文件大小
 * @return 压缩后的图片文件
 */
suspend fun QiniuUploadManager.smartCompressedFile(
        context: Context,
        imageFile: File,
        strategy: QiniuUploadManager.CompressStrategy,
        originalSize: Long
): File =
        Compressor.compress(context, imageFile) {
            // Runs inside Compressor's configuration block, so applyStrategy sets up the
            // compression steps for this single call.
            applyStrategy(strategy, originalSize)
        }
