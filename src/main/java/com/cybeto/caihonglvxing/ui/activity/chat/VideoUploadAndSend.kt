package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import timber.log.Timber

/**
 * 发送视频消息
 *
 * @param coverResult 视频封面结果
 * @param path 视频文件路径
 * @param quoteMessageId 引用消息ID
 * @param quoteMessage 引用消息
 * @receiver 聊天页面
 */
internal fun ChatActivity.sendVideoWithCover(coverResult: ChatActivity.VideoCoverResult?, path: String, quoteMessageId: String, quoteMessage: ChatMessageBean?) {
    // A missing cover ends the send before anything is added to the list, so no pending bubble is
    // left behind.
    if (coverResult?.file == null || !coverResult.file.exists()) {
        toast("生成视频封面失败")
        return
    }

    // 确保会话ID已创建
    ensureConversationId {
        // 生成临时消息ID
        val messageTemporaryId = System.currentTimeMillis().toString()

        // 创建本地视频消息
        val videoMessage = ChatMessageBean(
            message_content = "[视频]",
            conversation_id = conversationId,
            is_group = if (isGroupChat) 1 else 0,
            sender_id = UserCacheManager.getUserId(),
            receiver_id = targetUserId,
            message_temporary_id = messageTemporaryId,
            message_userAvatar = UserCacheManager.getUserAvatar(),
            message_callOut_style = UserCacheManager.getUserBubbleId(),
            create_time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            // 本地预览信息
            local_video_cover_path = coverResult.file.absolutePath,
            local_video_path = path,
            local_video_width = coverResult.width,
            local_video_height = coverResult.height,
            message_type = 3,
            message_status = 0,
            quote_message_id = quoteMessageId,
            quoteMessage = quoteMessage
        )

        // 1. 立即添加到列表，显示发送中状态（使用本地封面）
        adapter?.addItem(videoMessage)
        // Later status changes find this item by message_temporary_id. The video upload starts
        // only after the cover URL is returned, so a cover failure never uploads the video. Either
        // failure sets status 2 on the same item.
        scrollToBottom()

        // 2. 上传视频封面到七牛云
        QiniuUploadManager.uploadImage(
            context = this,
            imageFile = coverResult.file,
            dir = "chat",
            onSuccess = { coverUrl ->
                // 2.1 图片上传成功，上传视频到七牛云
                QiniuUploadManager.uploadVideo(
                    context = this,
                    videoFile = File(path),
                    dir = "chat",
                    onProgress = { progress ->
                        Timber.d("视频上传进度: %.2f%%", progress * 100)
                    },
                    onSuccess = { videoUrl ->
                        // 视频上传成功，发送视频消息
                        sendVideoMessage(videoUrl, coverUrl, videoMessage)
                    },
                    onError = { error ->
                        Timber.e(error, "视频上传失败")
                        updateMessageStatus(videoMessage.message_temporary_id, 2)
                        toast("视频上传失败")
                    }
                )
            },
            onError = { error ->
                Timber.e(error, "视频封面上传失败")
                updateMessageStatus(videoMessage.message_temporary_id, 2)
                toast("视频封面上传失败")
            }
        )
    }
}
