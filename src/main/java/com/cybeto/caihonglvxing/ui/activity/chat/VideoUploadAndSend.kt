/*
 * Sends a video message from ChatActivity in two upload stages. First it adds a local entry that
 * shows the cover file's path and the local video path with status sending. Then it uploads the
 * cover, and only in the cover's success callback does it upload the video. When both are done, it
 * passes both remote URLs to sendVideoMessage. A failure at either stage sets the entry to status
 * 2, found by its temporary id. It uses ChatActivity state: conversationId, isGroupChat (chat_type
 * 1 for a group, 0 otherwise), targetUserId and adapter.
 */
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
    // A null result, a null file or a file missing from disk all stop here, before any message is
    // added or uploaded.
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
            content = "[视频]",
            conversation_id = conversationId,
            chat_type = if (isGroupChat) 1 else 0,
            from_user_id = UserCacheManager.getUserId(),
            to_user_id = targetUserId,
            message_temporary_id = messageTemporaryId,
            avatar = UserCacheManager.getUserAvatar(),
            bubble_id = UserCacheManager.getUserBubbleId(),
            created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            // 本地预览信息
            image_url = coverResult.file.absolutePath,
            video_url = path,
            width = coverResult.width,
            height = coverResult.height,
            type = ChatMessageBean.TYPE_VIDEO,
            status = ChatMessageBean.STATUS_SENDING,
            quote_message_id = quoteMessageId,
            quote_message = quoteMessage
        )

        // 1. 立即添加到列表，显示发送中状态（使用本地封面）
        adapter?.addItem(videoMessage)
        // The entry is shown before any upload starts. Its message_temporary_id, the current time
        // in milliseconds as a string, is how updateMessageStatus later finds it. The same object
        // is also handed to sendVideoMessage.
        scrollToBottom()

        // 2. 上传视频封面到七牛云
        QiniuUploadManager.uploadImage(
            context = this,
            file = coverResult.file,
            folderName = "chat",
            successListener = { coverUrl ->
                // 2.1 图片上传成功，上传视频到七牛云
                QiniuUploadManager.uploadVideo(
                    context = this,
                    file = File(path),
                    folderName = "chat",
                    progressListener = { progress ->
                        Timber.d("视频上传进度: %.2f%%", progress * 100)
                    },
                    successListener = { videoUrl ->
                        // 视频上传成功，发送视频消息
                        sendVideoMessage(videoUrl, coverUrl, videoMessage)
                    },
                    failureListener = { error ->
                        Timber.e(error, "视频上传失败")
                        updateMessageStatus(videoMessage.message_temporary_id, 2)
                        toast("视频上传失败")
                    }
                )
            },
            failureListener = { error ->
                Timber.e(error, "视频封面上传失败")
                updateMessageStatus(videoMessage.message_temporary_id, 2)
                toast("视频封面上传失败")
            }
        )
    }
}
