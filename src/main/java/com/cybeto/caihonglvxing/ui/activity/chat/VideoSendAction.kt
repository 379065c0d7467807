/*
 * Uploads the picked video by its absolute path and sends it through the chat screen.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import java.io.File

/**
 * 发送选中的视频
 */
internal class VideoSendAction(
    private val chatActivity: ChatActivity,
    private val file: File
) {
    suspend operator fun invoke() {
        chatActivity.uploadVideoAndSend(file.absolutePath)
    }
}
