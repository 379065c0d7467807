/*
 * Uploads and sends a picked file through the activity, or shows a toast and stops when the file
 * info is null.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.ktx.toast

/**
 * 处理文件选择结果
 */
internal class HandleFileSelectedAction(
    private val fileInfo: ChatActivity.SelectedFileInfo?,
    private val chatActivity: ChatActivity
) {
    suspend operator fun invoke() {
        if (fileInfo == null) {
            toast("无法读取文件")
            return
        }
        chatActivity.uploadFileAndSend(fileInfo)
    }
}
