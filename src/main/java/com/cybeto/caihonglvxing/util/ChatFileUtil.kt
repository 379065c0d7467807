/*
 * Derives display and handling details for a file chat message. Each resolver checks the message's
 * own fields first, then the parsed extra_info JSON, and finally falls back to the local path or
 * URL. resolveFileMime builds on resolveFileName for its extension, and setFileTypeIcon combines
 * both to pick an icon. extra_info is parsed again on every call, and a missing or malformed value
 * is treated as absent rather than raising.
 */
package com.cybeto.caihonglvxing.util

import android.webkit.MimeTypeMap
import android.widget.ImageView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * 聊天文件消息工具：文件名、大小、类型、本地文件和图标。
 * The message fields win; extra_info (file_name, size/file_size, mime_type/file_mime) fills gaps.
 */
object ChatFileUtil {

    fun resolveFileName(message: ChatMessageBean): String {
        message.file_name?.takeIf { it.isNotEmpty() }?.let { return it }
        extra(message)?.optString("file_name")?.takeIf { it.isNotEmpty() }?.let { return it }
        val path = message.file_local_path?.takeIf { it.isNotEmpty() } ?: message.file_url ?: return ""
        return path.substringBefore('?').substringAfterLast('/')
    }

    fun resolveFileSize(message: ChatMessageBean): Long {
        if (message.file_size > 0) return message.file_size
        val json = extra(message)
        // optLong with default 0 gives 0 for a missing key, and a non-positive size counts as
        // missing, so a result of zero means unknown.
        val size = json?.optLong("size", 0) ?: 0
        if (size > 0) return size
        return json?.optLong("file_size", 0) ?: 0
    }

    fun resolveFileMime(message: ChatMessageBean): String? {
        message.file_mime?.takeIf { it.isNotEmpty() }?.let { return it }
        val json = extra(message)
        json?.optString("mime_type")?.takeIf { it.isNotEmpty() }?.let { return it }
        json?.optString("file_mime")?.takeIf { it.isNotEmpty() }?.let { return it }
        val extension = message.file_ext?.takeIf { it.isNotEmpty() }
            ?: resolveFileName(message).substringAfterLast('.', "")
        if (extension.isEmpty()) return null
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase(Locale.ROOT))
    }

    /**
     * The local copy recorded on the message, or file_url itself when that is a local path; null
     * when neither exists with content.
     */
    fun resolveLocalFile(message: ChatMessageBean): File? {
        message.file_local_path?.takeIf { it.isNotEmpty() }?.let { path ->
            val file = File(path)
            if (file.exists() && file.length() > 0) return file
        }
        val url = message.file_url
        // Values starting with http, which covers https too, are never looked up on disk.
        if (url.isNullOrEmpty() || url.startsWith("http")) return null
        val file = File(url)
        return if (file.exists() && file.length() > 0) file else null
    }

    fun isImageFile(mime: String?): Boolean = mime?.startsWith("image/") == true

    fun isVideoFile(mime: String?): Boolean = mime?.startsWith("video/") == true

    fun isAudioFile(mime: String?): Boolean = mime?.startsWith("audio/") == true

    fun formatFileSize(size: Long): String {
        return when {
            size < 1024 -> "${size}B"
            // Example: 1536 bytes gives 1.5KB; the decimal separator follows the default locale.
            size < 1024 * 1024 -> String.format(Locale.getDefault(), "%.1fKB", size / 1024.0)
            size < 1024L * 1024 * 1024 -> String.format(Locale.getDefault(), "%.1fMB", size / (1024.0 * 1024))
            else -> String.format(Locale.getDefault(), "%.1fGB", size / (1024.0 * 1024 * 1024))
        }
    }

    fun setFileTypeIcon(imageView: ImageView?, message: ChatMessageBean) {
        imageView ?: return
        val mime = resolveFileMime(message)
        val extension = resolveFileName(message).substringAfterLast('.', "").lowercase(Locale.ROOT)
        val icon = when {
            isImageFile(mime) -> R.drawable.ic_file_image
            isVideoFile(mime) -> R.drawable.ic_file_video
            isAudioFile(mime) -> R.drawable.ic_file_audio
            extension == "pdf" -> R.drawable.ic_file_pdf
            extension in listOf("doc", "docx") -> R.drawable.ic_file_word
            extension in listOf("xls", "xlsx", "csv") -> R.drawable.ic_file_excel
            extension in listOf("ppt", "pptx") -> R.drawable.ic_file_ppt
            extension in listOf("zip", "rar", "7z", "tar", "gz") -> R.drawable.ic_file_zip
            else -> R.drawable.group_file
        }
        imageView.setImageResource(icon)
    }

    private fun extra(message: ChatMessageBean): JSONObject? {
        val extraInfo = message.extra_info
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo)
        } catch (e: Exception) {
            null
        }
    }
}
