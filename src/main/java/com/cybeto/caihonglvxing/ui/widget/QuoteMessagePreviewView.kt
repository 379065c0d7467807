/*
 * Shows a compact preview of the message being quoted: a sender-prefixed line of text plus, for
 * some message types, a thumbnail with an optional play badge, and a close button. setMessage
 * drives everything, using buildDisplayName and buildPreviewText for the text and
 * resolvePreviewThumb for the image. Types 7, 8 and 9 read their label or video flag from the
 * message's extra_info JSON through small parsers that return null or false instead of throwing.
 * The close click is only forwarded to whatever listener was last set, so the owner decides what
 * closing means.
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
import com.cybeto.caihonglvxing.util.ChatFileUtil
import org.json.JSONObject

/**
 * 引用消息预览面板，包含被引用消息预览和关闭按钮
 */
class QuoteMessagePreviewView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val tvQuoteContent: TextView
    private val ivQuoteImage: ImageView
    private val ivVideoPlay: ImageView
    private val ivClose: ImageView

    /**
     * Nullable so the close button does nothing until a listener is supplied, and passing null
     * detaches it again.
     */
    private var onCloseClickListener: (() -> Unit)? = null

    init {
        LayoutInflater.from(context).inflate(R.layout.view_quote_message_preview, this, true)
        tvQuoteContent = findViewById(R.id.tv_quote_content)
        ivQuoteImage = findViewById(R.id.iv_quote_image)
        ivVideoPlay = findViewById(R.id.iv_video_play)
        ivClose = findViewById(R.id.iv_quote_close)
        // The click reads the field at click time, so a listener set after construction still
        // takes effect.
        ivClose.setOnClickListener { onCloseClickListener?.invoke() }
    }

    fun setOnCloseClickListener(listener: (() -> Unit)?) {
        onCloseClickListener = listener
    }

    /**
     * A null message clears the text and hides both image views, leaving the panel blank but still
     * laid out.
     */
    fun setMessage(message: ChatMessageBean?) {
        if (message == null) {
            tvQuoteContent.text = ""
            ivQuoteImage.visibility = View.GONE
            ivVideoPlay.visibility = View.GONE
            return
        }
        val displayName = buildDisplayName(message)
        val previewText = buildPreviewText(displayName, message)
        tvQuoteContent.text = previewText

        // Type 10 gets a placeholder url, so it passes this non-empty check; the isFileIcon flag
        // then routes it to ChatFileUtil instead of Glide.
        val thumb = resolvePreviewThumb(message)
        if (!thumb.url.isNullOrEmpty()) {
            ivQuoteImage.visibility = View.VISIBLE
            if (thumb.isFileIcon) {
                ChatFileUtil.setFileTypeIcon(ivQuoteImage, message)
            } else {
                GlideApp.with(context).load(thumb.url).into(ivQuoteImage)
            }
            // The play badge can only appear while the thumbnail is shown; every path that hides
            // the thumbnail also hides the badge.
            ivVideoPlay.visibility = if (thumb.showPlay) View.VISIBLE else View.GONE
        } else {
            ivQuoteImage.visibility = View.GONE
            ivVideoPlay.visibility = View.GONE
        }
    }

    private data class PreviewThumb(val url: String?, val showPlay: Boolean, val isFileIcon: Boolean)

    /**
     * Own messages are labelled with a fixed string; other senders fall back from group_nickname
     * to username, and an empty result suppresses the prefix entirely.
     */
    private fun buildDisplayName(message: ChatMessageBean): String {
        if (message.from_user_id == UserCacheManager.userId) {
            return "我"
        }
        val nick = message.group_nickname
        if (!nick.isNullOrEmpty()) return nick
        val uname = message.username
        if (!uname.isNullOrEmpty()) return uname
        return ""
    }

    private fun buildPreviewText(displayName: String, message: ChatMessageBean): String {
        // Example: displayName "Ann" and type 4 with audio_seconds 12 give "Ann:[语音]12s"; with an
        // empty displayName the colon is dropped and the result is "[语音]12s".
        val prefix = if (displayName.isNotEmpty()) "$displayName:" else ""
        return when (message.type) {
            1 -> prefix + (message.content ?: "")
            2 -> prefix + "[图片]"
            3 -> prefix + "[视频]"
            4 -> prefix + "[语音]" + message.audio_seconds + "s"
            5 -> prefix + "[闪照]"
            6 -> prefix + "[位置]" + (message.location_name ?: "")
            // Types 7, 8 and 9 prefer a field from extra_info and use a fixed bracketed label when
            // it is missing, empty or unparsable.
            7 -> {
                val title = parseActivityTitle(message.extra_info)
                val activityTitle = if (!title.isNullOrEmpty()) title else "[活动]"
                prefix + activityTitle
            }
            8 -> {
                val userName = parseUserName(message.extra_info)
                val userLabel = if (!userName.isNullOrEmpty()) userName else "[用户]"
                prefix + userLabel
            }
            9 -> {
                val postText = parsePostContent(message.extra_info)
                val postLabel = if (!postText.isNullOrEmpty()) postText else "[动态]"
                prefix + postLabel
            }
            10 -> prefix + ChatFileUtil.resolveFileName(message)
            else -> prefix + (message.content ?: "")
        }
    }

    private fun resolvePreviewThumb(message: ChatMessageBean): PreviewThumb {
        return when (message.type) {
            // Types 2, 5, 6, 7 and 8 show image_url without a play badge; type 3 always gets the
            // badge.
            2, 5, 6, 7 -> PreviewThumb(message.image_url, false, false)
            3 -> PreviewThumb(message.image_url, true, false)
            8 -> PreviewThumb(message.image_url, false, false)
            9 -> {
                // For type 9 the badge follows the isVideo flag in extra_info and defaults to
                // false.
                val isVideo = parsePostIsVideo(message.extra_info)
                PreviewThumb(message.image_url, isVideo, false)
            }
            // 文件消息用占位值标记，由 ChatFileUtil 设置文件类型图标
            10 -> PreviewThumb("file_icon", false, true)
            else -> PreviewThumb(null, false, false)
        }
    }

    /**
     * Returns null for null or empty input, for text that is not a JSON object, and for a missing
     * or empty title, because optString yields "" in those cases.
     */
    private fun parseActivityTitle(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            val title = json.optString("title")
            title.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    private fun parseUserName(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            val name = json.optString("username")
            name.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    private fun parsePostContent(extraInfo: String?): String? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            val content = json.optString("content")
            content.ifEmpty { null }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Any parse failure or absent key counts as not a video.
     */
    private fun parsePostIsVideo(extraInfo: String?): Boolean {
        if (extraInfo.isNullOrEmpty()) return false
        return try {
            val json = JSONObject(extraInfo)
            json.optBoolean("isVideo", false)
        } catch (e: Exception) {
            false
        }
    }
}
