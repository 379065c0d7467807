/*
 * Renders a quoted chat message as a one-line "sender:summary" text with an optional thumbnail,
 * and opens a viewer for that message when tapped. setMessage stores the message in boundMessage,
 * then fills the text through buildDisplayText and picks the thumbnail through resolveThumb. The
 * click listeners registered in init read boundMessage only when tapped, so a tap always acts on
 * the message from the most recent setMessage call. Both the summary and the click dispatch branch
 * on the integer type field. The extra_info parsers return null or false for empty or malformed
 * JSON instead of throwing.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.VoicePlayer
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.FileMessageDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.FirePictureActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.common.LocationMapActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.util.ChatFileUtil
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader
import org.json.JSONObject

/**
 * 引用消息显示View
 * 用于显示引用的消息
 */
class QuoteMessageDisplayView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    /**
     * Non-null views assigned once in init; they stay valid for the life of this view.
     */
    private val tvQuoteContent: TextView
    private val ivQuoteImage: ImageView
    private val ivVideoPlay: ImageView

    // 保存绑定的消息实体，供整体点击跳转使用
    private var boundMessage: ChatMessageBean? = null

    init {
        // Inflation with attachToRoot true must come before the findViewById calls below,
        // otherwise the lookups find nothing and the non-null fields cannot be assigned.
        LayoutInflater.from(context).inflate(R.layout.view_quote_message_display, this, true)
        tvQuoteContent = findViewById(R.id.tv_quote_content)
        ivQuoteImage = findViewById(R.id.iv_quote_image)
        ivVideoPlay = findViewById(R.id.iv_video_play)

        // 整体点击跳转
        setOnClickListener { openBoundMessage() }
        // The children get the same handler as the container, so a tap on the text, the image or
        // the background opens the same target.
        tvQuoteContent.setOnClickListener { openBoundMessage() }
        ivQuoteImage.setOnClickListener { openBoundMessage() }
    }

    /**
     * 设置要显示的消息数据
     */
    fun setMessage(message: ChatMessageBean?) {
        // Stored before the null check so that setMessage(null) also drops the previous target,
        // and openBoundMessage then returns without doing anything.
        boundMessage = message

        if (message == null) {
            // The placeholder text replaces any earlier summary, and both images are hidden so a
            // previous thumbnail does not remain.
            tvQuoteContent.text = "引用消息已失效"
            ivQuoteImage.visibility = View.GONE
            ivVideoPlay.visibility = View.GONE
            return
        }

        // 构建显示文字: "昵称:消息内容"
        tvQuoteContent.text = buildDisplayText(message)

        // 决定是否显示缩略图，及其样式
        val thumb = resolveThumb(message)
        val url = thumb.url
        // For type 10 the url is the literal "file_icon", which only passes this check; the icon
        // itself comes from ChatFileUtil, not from Glide.
        if (!url.isNullOrEmpty()) {
            ivQuoteImage.visibility = View.VISIBLE
            if (thumb.isFileIcon) {
                ChatFileUtil.setFileTypeIcon(ivQuoteImage, message)
            } else {
                GlideApp.with(context).load(url).into(ivQuoteImage)
            }
            // 视频显示播放图标
            ivVideoPlay.visibility = if (thumb.showPlay) View.VISIBLE else View.GONE
        } else {
            // Both views are hidden explicitly because setMessage can run again on the same view,
            // and an earlier thumbnail would otherwise stay visible.
            ivQuoteImage.visibility = View.GONE
            ivVideoPlay.visibility = View.GONE
        }
    }

    /**
     * The sender name is the first non-empty of group_nickname and username, then the cached user
     * name when the sender is the current user; the trailing ?: "" covers getUserName returning
     * null.
     */
    private fun buildDisplayText(message: ChatMessageBean): String {
        val name = when {
            !message.group_nickname.isNullOrEmpty() -> message.group_nickname
            !message.username.isNullOrEmpty() -> message.username
            message.from_user_id == UserCacheManager.userId -> UserCacheManager.getUserName()
            else -> ""
        } ?: ""
        
        // 如果还是空的，用默认值
        val senderName = name.ifEmpty {
            // The self fallback applies only when the cached name is also empty. Another sender
            // with no names gets no prefix and no colon.
            if (message.from_user_id == UserCacheManager.userId) "我" else ""
        }

        return buildString {
            if (senderName.isNotEmpty()) {
                append(senderName)
                append(":")
            }
            when (message.type) {
                1 -> append(message.content ?: "")
                2 -> append("[图片]")
                3 -> append("[视频]")
                // audio_seconds is appended as is, so a value of 12 produces "[语音]12s".
                4 -> append("[语音]").append(message.audio_seconds).append("s")
                5 -> append("[闪照]")
                6 -> append("[位置]").append(message.location_name ?: "")
                7 -> {
                    // Types 7 to 9 show a field read from extra_info when it is non-empty, and
                    // otherwise a bracketed label.
                    val title = parseActivityTitle(message.extra_info)
                    if (!title.isNullOrEmpty()) append(title) else append("[活动]")
                }
                8 -> {
                    val username = parseUserName(message.extra_info)
                    if (!username.isNullOrEmpty()) append(username) else append("[用户]")
                }
                9 -> {
                    val content = parsePostContent(message.extra_info)
                    if (!content.isNullOrEmpty()) append(content) else append("[动态]")
                }
                10 -> append(ChatFileUtil.resolveFileName(message))
                else -> append(message.content ?: "")
            }
        }
    }

    // 缩略图显示样式
    private data class Thumb(val url: String?, val showPlay: Boolean, val isFileIcon: Boolean)

    /**
     * Types without a case get no thumbnail. A null image_url also ends up hidden through the
     * isNullOrEmpty check in setMessage.
     */
    private fun resolveThumb(message: ChatMessageBean): Thumb {
        return when (message.type) {
            2 -> Thumb(message.image_url, false, false)
            3 -> Thumb(message.image_url, true, false)
            5 -> Thumb(message.image_url, false, false)
            6 -> Thumb(message.image_url, false, false)
            7 -> Thumb(message.image_url, false, false)
            8 -> Thumb(message.image_url, false, false)
            // The play icon appears for type 9 only when extra_info carries isVideo set to true.
            9 -> Thumb(message.image_url, parsePostIsVideo(message.extra_info), false)
            10 -> Thumb("file_icon", false, true)
            else -> Thumb(null, false, false)
        }
    }

    /**
     * 根据被引用消息类型跳转/弹窗查看详情
     */
    private fun openBoundMessage() {
        // Taps before any setMessage call, or after setMessage(null), are ignored.
        val message = boundMessage ?: return
        when (message.type) {
            1 -> showTextDetail(message.content ?: "")
            // ivQuoteImage is passed as the source view for the viewer. A null image_url opens
            // nothing.
            2 -> message.image_url?.let { showImagePreview(ivQuoteImage, it) }
            3 -> {
                // This return leaves openBoundMessage entirely when no video_url is set.
                val videoUrl = message.video_url ?: return
                VideoPlayerActivity.start(context, videoUrl, false, "视频详情")
            }
            4 -> playAudio(message)
            5 -> FirePictureActivity.start(context, message)
            6 -> {
                val locationName = message.location_name ?: ""
                LocationMapActivity.start(context, locationName, message.location_address ?: "", message.latitude, message.longitude)
            }
            7 -> openActivity(message.extra_info)
            8 -> openUser(message.extra_info)
            9 -> openPost(message.extra_info)
            10 -> FileMessageDetailActivity.start(context, message)
            else -> showTextDetail(message.content ?: "")
        }
    }

    /** 通用文本弹窗 */
    private fun showTextDetail(content: String) {
        // Empty text opens no dialog, so a message with null content does nothing when tapped.
        if (content.isEmpty()) return
        XPopup.Builder(context)
            .dismissOnTouchOutside(true)
            .asConfirm("引用消息", content, null, "知道了", {}, null, true)
            .show()
    }

    /** 通用图片预览弹窗 */
    private fun showImagePreview(srcView: ImageView?, imageUrl: String) {
        // The viewer is anchored to srcView, so no preview opens without it.
        if (srcView == null) return
        XPopup.Builder(context)
            .asImageViewer(srcView, 0, mutableListOf<Any>(imageUrl), null, SmartGlideImageLoader())
            .show()
    }

    /** 播放语音 */
    private fun playAudio(message: ChatMessageBean) {
        // The local file path is preferred, and audio_url is used only when that path is null or
        // empty.
        var path = message.audio_local_file_path
        if (path.isNullOrEmpty()) path = message.audio_url
        if (!path.isNullOrEmpty()) VoicePlayer.play(path)
    }

    /** 打开活动详情 */
    private fun openActivity(extraInfo: String?) {
        // The id arrives as a string. A non-numeric id makes toInt throw, and the catch swallows
        // that, so the tap does nothing.
        val rawId = parseActivityId(extraInfo) ?: return
        try {
            val id = rawId.toInt()
            ActivityDetailActivity.start(context, id)
        } catch (_: Exception) {
        }
    }

    /** 打开用户资料 */
    private fun openUser(extraInfo: String?) {
        // Unlike the activity and post paths, the user id is passed on as a string with no numeric
        // conversion.
        val userId = parseCommonId(extraInfo) ?: return
        OtherProfileActivity.start(context, userId)
    }

    /** 打开动态详情 */
    private fun openPost(extraInfo: String?) {
        val postId = parseCommonId(extraInfo) ?: return
        // runCatching discards failures from toInt and also from starting the activity.
        runCatching {
            val id = postId.toInt()
            PostDetailActivity.start(context, id)
        }
    }

    /**
     * optString returns an empty string for a missing key, and ifEmpty turns that into null.
     * Malformed JSON throws, which the catch maps to null.
     */
    private fun parseActivityId(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo).optString("id").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseActivityTitle(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo).optString("title").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    private fun parseUserName(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo).optString("username").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    private fun parsePostContent(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo).optString("content").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }

    /**
     * A missing key, empty input or unparsable JSON all result in false, so no play icon is shown.
     */
    private fun parsePostIsVideo(extraInfo: String?): Boolean {
        if (extraInfo.isNullOrEmpty()) return false
        return try {
            JSONObject(extraInfo).optBoolean("isVideo", false)
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Reads the same "id" key as parseActivityId and serves both the user and the post lookups.
     */
    private fun parseCommonId(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            JSONObject(extraInfo).optString("id").ifEmpty { null }
        } catch (_: Exception) {
            null
        }
    }
}
