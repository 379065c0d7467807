/*
 * Helpers to convert dp to pixels, copy a picked Uri into a cache file, and spot messages that
 * should not be shown.
 */
package com.cybeto.caihonglvxing.other

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import timber.log.Timber
import java.io.File

/**
 *    desc   : 应用工具类
 */
object AppUtils {

    /**
     * dp 转 px（四舍五入）
     */
    fun dpToPx(context: Context, dp: Float): Int {
        // Adding 0.5 before truncating rounds to the nearest pixel. For example, 10dp at density
        // 2.75 is 27.5 + 0.5 = 28.
        return (dp * context.resources.displayMetrics.density + 0.5f).toInt()
    }

    /**
     * dp 转 px，与 [dpToPx] 相同
     */
    fun dp2px(context: Context, dp: Float): Int {
        return dpToPx(context, dp)
    }

    /**
     * 把 content:// 等 Uri 指向的内容复制到缓存目录下的文件，失败返回 null
     */
    fun uriToFile(context: Context, uri: Uri): File? {
        if (uri.scheme == "file") {
            return uri.path?.let { File(it) }
        }
        return try {
            val dir = File(context.cacheDir, "uri_files")
            if (!dir.exists()) {
                dir.mkdirs()
            }
            // The timestamp prefix keeps repeated copies with the same name from overwriting each
            // other. Copies stay in uri_files; nothing here deletes them.
            val file = File(dir, "${System.currentTimeMillis()}_${queryFileName(context, uri)}")
            val input = context.contentResolver.openInputStream(uri) ?: return null
            input.use { source ->
                file.outputStream().use { target -> source.copyTo(target) }
            }
            file
        } catch (e: Exception) {
            Timber.e(e, "AppUtils uriToFile 失败: %s", uri)
            null
        }
    }

    private fun queryFileName(context: Context, uri: Uri): String {
        var name: String? = null
        try {
            context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0)
                }
            }
        } catch (e: Exception) {
            Timber.w(e, "AppUtils 获取文件名失败")
        }
        // The display name wins, with slashes replaced so it stays a single file name; for
        // example, a/b.jpg becomes a_b.jpg. Otherwise the last path segment is used, and then
        // file.
        return name?.takeIf { it.isNotBlank() }?.replace('/', '_') ?: (uri.lastPathSegment?.substringAfterLast('/') ?: "file")
    }

    /**
     * 是否为不需要提示给用户的消息（空文本）
     */
    fun isIgnoredMessage(text: String): Boolean {
        // The literal text null also counts as empty, such as a null message turned into a string.
        return text.isBlank() || text == "null"
    }
}
