/*
 * Keeps one user-chosen chat background as a JPEG, stored under a fixed name in the app's private
 * files directory. It also lists the remote preset images that can be offered for selection.
 * Saving overwrites that single file, so only one custom background exists at a time. Reads,
 * checks and deletes all use the same path. Exceptions in save, read and delete are printed and
 * turned into false or null instead of being thrown to the caller.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.io.FileOutputStream

object ChatBackgroundManager {

    private const val CHAT_BG_FILE_NAME = "chatBgImage.jpg"

    // 预设背景图片远程 URL 列表
    val presetBackgrounds: List<String> = listOf(
        "https://cdn.example/chatBg/chatbg_1.JPG",
        "https://cdn.example/chatBg/chatbg_2.JPG",
        "https://cdn.example/chatBg/chatbg_3.JPG",
        "https://cdn.example/chatBg/chatbg_4.JPG",
        "https://cdn.example/chatBg/chatbg_5.JPG",
        "https://cdn.example/chatBg/chatbg_6.JPG",
        "https://cdn.example/chatBg/chatbg_7.JPG",
        "https://cdn.example/chatBg/IMG_0683.JPG",
        "https://cdn.example/chatBg/IMG_0685.JPG",
        "https://cdn.example/chatBg/IMG_0686.JPG",
        "https://cdn.example/chatBg/IMG_0687.JPG",
        "https://cdn.example/chatBg/IMG_0688.JPG",
        "https://cdn.example/chatBg/IMG_0689.JPG",
        "https://cdn.example/chatBg/IMG_6804%202.JPG",
        "https://cdn.example/chatBg/IMG_6806.JPG"
    )

    /**
     * 获取背景图片文件路径
     */
    private fun getBackgroundFilePath(context: Context): String {
        return File(context.filesDir, CHAT_BG_FILE_NAME).absolutePath
    }

    /**
     * 保存背景图片到文件
     */
    fun saveBackground(context: Context, bitmap: Bitmap): Boolean {
        return try {
            val file = File(context.filesDir, CHAT_BG_FILE_NAME)
            // FileOutputStream replaces any existing file's contents. `use` closes the stream even
            // if compress throws.
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)
            }
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * 获取保存的背景图片
     */
    fun getBackground(context: Context): Bitmap? {
        return try {
            val file = File(context.filesDir, CHAT_BG_FILE_NAME)
            if (file.exists()) {
                // decodeFile gives null for a file that cannot be decoded as an image, and that
                // null is passed on as "no background".
                BitmapFactory.decodeFile(file.absolutePath)
            } else null
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * 检查是否有保存的背景图片
     */
    fun hasBackground(context: Context): Boolean {
        // Only checks that the file exists, not that it decodes. This can therefore be true while
        // getBackground still returns null.
        return File(context.filesDir, CHAT_BG_FILE_NAME).exists()
    }

    /**
     * 删除背景图片
     */
    fun deleteBackground(context: Context): Boolean {
        return try {
            val file = File(context.filesDir, CHAT_BG_FILE_NAME)
            if (file.exists()) {
                // Returns delete's own result. A missing file counts as already removed and gives
                // true.
                file.delete()
            } else true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }
}
