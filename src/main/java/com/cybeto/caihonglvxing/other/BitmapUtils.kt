/*
 * Scales a bitmap down to fit the given maximum width and height, never up, then saves it as a
 * timestamp-named JPEG in the directory and returns that file.
 */
package com.cybeto.caihonglvxing.other

import android.graphics.Bitmap
import java.io.File

/**
 *    desc   : Bitmap 工具类
 */
object BitmapUtils {

    /**
     * 按最大宽高等比缩小后以 JPEG 保存到目录下，返回保存的文件
     */
    fun compressAndSave(bitmap: Bitmap, dir: File, maxWidth: Int, maxHeight: Int, quality: Int): File {
        // The smaller ratio wins and 1 caps it. For example, a 4000×3000 bitmap with limits
        // 1080×1080 gives min(1, 0.27, 0.36) = 0.27, so the saved image is 1080×810.
        val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
        val scaled = if (scale < 1f) {
            Bitmap.createScaledBitmap(bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true)
        } else {
            bitmap
        }
        if (!dir.exists()) {
            dir.mkdirs()
        }
        val file = File(dir, "bitmap_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { output ->
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, output)
        }
        if (scaled !== bitmap) {
            scaled.recycle()
        }
        return file
    }
}
