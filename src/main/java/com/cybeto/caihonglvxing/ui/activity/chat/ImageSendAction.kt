/*
 * Uploads the picked image by its absolute path and sends it, passing the isFireImage flag through
 * unchanged.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import java.io.File

/**
 * 发送选中的图片
 */
internal class ImageSendAction(
    private val chatActivity: ChatActivity,
    private val file: File,
    private val isFireImage: Boolean
) {
    suspend operator fun invoke() {
        chatActivity.uploadImageAndSend(file.absolutePath, isFireImage)
    }
}
