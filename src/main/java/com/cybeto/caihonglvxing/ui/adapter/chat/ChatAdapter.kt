/*
 * Turns a list of chat messages into RecyclerView rows, one layout per content type and side.
 * getItemViewType picks each row's type. Withdrawn and system messages become a centered tip row;
 * every other message is sorted by content type and by whether the current user sent it.
 * onCreateViewHolder maps that code to an inner holder, and each holder's onBindView reuses the
 * shared helpers for time, avatar, group sender label, quote card and long-press menu. The adapter
 * also holds state that outlives a single bind: the audio currently playing (changed only through
 * setPlayingAudio), the admin flag read when the menu is built, and per-URL download progress.
 * User actions leave the adapter through the menu listener and the avatar and file lambdas.
 */
package com.cybeto.caihonglvxing.ui.adapter.chat

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.net.Uri
import android.os.Environment
import android.text.Spannable
import android.text.SpannableString
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ChatBubbleManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.VoicePlayer
import com.cybeto.caihonglvxing.other.AppConfig
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.act.ActivityDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.FileMessageDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.FirePictureActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.common.LocationMapActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.cybeto.caihonglvxing.ui.popup.ChatMessageMenuPopup
import com.cybeto.caihonglvxing.ui.widget.CenterImageSpan
import com.cybeto.caihonglvxing.ui.widget.QuoteMessageDisplayView
import com.cybeto.caihonglvxing.util.ChatFileUtil
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.http.EasyHttp
import com.hjq.http.lifecycle.ApplicationLifecycle
import com.hjq.http.listener.OnDownloadListener
import com.hjq.http.model.HttpMethod
import com.hjq.shape.view.ShapeImageView
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupPosition
import com.lxj.xpopup.util.SmartGlideImageLoader
import java.io.File
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * 聊天消息适配器
 * 支持：时间显示、文本、图片、语音（带播放动画）、视频、位置、阅后即焚图片、活动、文件、用户名片、帖子（均分发送/接收）
 */
class ChatAdapter(context: Context) : AppAdapter<ChatMessageBean>(context) {
    /**
     * 操作回调接口
     */
    interface OnMessageMenuListener {
        /**
         * Each callback gets the message that was bound when the popup opened, not whatever item
         * now sits at that position.
         */
        fun onCopyMessage(message: ChatMessageBean)

        fun onReportMessage(message: ChatMessageBean)

        fun onDeleteMessage(message: ChatMessageBean)

        fun onWithdrawMessage(message: ChatMessageBean)

        fun onQuoteMessage(message: ChatMessageBean)
    }

    /**
     * Row view-type codes. Every content kind has a send and a receive code, so each side gets its
     * own layout. TYPE_TIME is shared by time, withdrawn and system rows. These numbers are
     * separate from ChatMessageBean content types; for example content type 3 maps to view types 7
     * and 8, not to 3.
     */
    companion object {
        const val TYPE_TIME = 0  // 时间显示
        const val TYPE_TEXT_SEND = 1  // 发送的文本
        const val TYPE_TEXT_RECEIVE = 2  // 接收的文本
        const val TYPE_IMAGE_SEND = 3  // 发送的图片
        const val TYPE_IMAGE_RECEIVE = 4  // 接收的图片
        const val TYPE_AUDIO_SEND = 5  // 发送的语音
        const val TYPE_AUDIO_RECEIVE = 6  // 接收的语音
        const val TYPE_VIDEO_SEND = 7  // 发送的视频
        const val TYPE_VIDEO_RECEIVE = 8  // 接收的视频
        const val TYPE_LOCATION_SEND = 9  // 发送的位置
        const val TYPE_LOCATION_RECEIVE = 10  // 接收的位置
        const val TYPE_FIRE_IMAGE_SEND = 11  // 发送的阅后即焚图片
        const val TYPE_FIRE_IMAGE_RECEIVE = 12  // 接收的阅后即焚图片
        const val TYPE_ACTIVITY_SEND = 13  // 发送的活动卡片
        const val TYPE_ACTIVITY_RECEIVE = 14  // 接收的活动卡片
        const val TYPE_FILE_SEND = 15  // 发送的文件
        const val TYPE_FILE_RECEIVE = 16  // 接收的文件
        const val TYPE_USER_SEND = 17  // 发送的用户名片
        const val TYPE_USER_RECEIVE = 18  // 接收的用户名片
        const val TYPE_POST_SEND = 19  // 发送的帖子卡片
        const val TYPE_POST_RECEIVE = 20  // 接收的帖子卡片
    }

    /**
     * Path or URL of the clip that is playing, or null when nothing is. Audio holders compare it
     * with resolveAudioPath(message), so it must hold the same resolved string: the local path
     * when a non-empty local file exists, otherwise audio_url.
     */
    private var playingAudioUrl: String? = null

    /**
     * Refreshes only the rows whose play icon changes, instead of redrawing the whole list.
     * Example: A is playing and setPlayingAudio(B, true) is called. A's row is refreshed and
     * rebinds as stopped, then B's row is refreshed and starts its animation. Calling
     * setPlayingAudio(A, false) clears the field, refreshes A, and the second lookup returns -1.
     */
    fun setPlayingAudio(
        url: String?,
        isPlaying: Boolean
    ) {
        val oldUrl = playingAudioUrl
        // A stop call clears the field whatever url is passed, so any "not playing" report resets
        // the icon on the row that was playing.
        playingAudioUrl = if (isPlaying) url else null
        val oldPosition =
            findAudioPositionByUrl(oldUrl)
        if (oldPosition != -1) {
            notifyItemChanged(oldPosition)
        }
        val newPosition =
            findAudioPositionByUrl(
                playingAudioUrl
            )
        // Skips a second refresh when the old and new clip are in the same row, for example when
        // the same clip is restarted.
        if (newPosition != -1 && newPosition != oldPosition) {
            notifyItemChanged(newPosition)
        }
    }

    // 当前是否为群聊的管理员或群主
    private var isGroupAdminOrOwner: Boolean = false
    /**
     * When this is null, showMessageMenu returns early. The long-press is still consumed, but no
     * popup appears.
     */
    var onMessageMenuListener: OnMessageMenuListener? = null

    /**
     * Only buildMenuItems reads this flag, and only when a menu opens, so changing it needs no
     * list refresh. It takes effect on the next long-press.
     */
    fun setGroupAdminOrOwner(isAdminOrOwner: Boolean) {
        isGroupAdminOrOwner = isAdminOrOwner
    }

    /**
     * The order of checks matters. The withdrawn status is tested first, so a withdrawn message of
     * any content type collapses to the tip row. System messages come next. Only then is the
     * content type mapped, with the sender compared against the cached current user id to pick the
     * side.
     */
    override fun getItemViewType(position: Int): Int {
        val message = getItem(position)
        val isSendMsg =
            message.from_user_id == UserCacheManager.getUserId()
        // status=3 为撤回消息，使用时间条目显示
        if (message.status == ChatMessageBean.STATUS_WITHDRAW) {
            return TYPE_TIME
        }
        // 系统消息（type=100）使用时间条目显示
        if (message.type == ChatMessageBean.TYPE_SYSTEM) {
            return TYPE_TIME
        }
        // Example: content type 4 from another user gives TYPE_AUDIO_RECEIVE (6), and the same
        // message from the current user gives TYPE_AUDIO_SEND (5). Any content type not listed
        // falls back to a text row on the matching side.
        return when (message.type) {
            1 -> if (isSendMsg) TYPE_TEXT_SEND else TYPE_TEXT_RECEIVE
            2 -> if (isSendMsg) TYPE_IMAGE_SEND else TYPE_IMAGE_RECEIVE
            3 -> if (isSendMsg) TYPE_VIDEO_SEND else TYPE_VIDEO_RECEIVE
            4 -> if (isSendMsg) TYPE_AUDIO_SEND else TYPE_AUDIO_RECEIVE
            5 -> if (isSendMsg) TYPE_FIRE_IMAGE_SEND else TYPE_FIRE_IMAGE_RECEIVE
            6 -> if (isSendMsg) TYPE_LOCATION_SEND else TYPE_LOCATION_RECEIVE
            7 -> if (isSendMsg) TYPE_ACTIVITY_SEND else TYPE_ACTIVITY_RECEIVE
            8 -> if (isSendMsg) TYPE_USER_SEND else TYPE_USER_RECEIVE
            9 -> if (isSendMsg) TYPE_POST_SEND else TYPE_POST_RECEIVE
            10 -> if (isSendMsg) TYPE_FILE_SEND else TYPE_FILE_RECEIVE
            else -> if (isSendMsg) TYPE_TEXT_SEND else TYPE_TEXT_RECEIVE
        }
    }

    /**
     * Every code in the companion has its own holder here. An unknown code falls back to the
     * sent-text holder.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        return when (viewType) {
            TYPE_TIME -> TimeViewHolder()
            TYPE_TEXT_SEND -> TextSendViewHolder()
            TYPE_TEXT_RECEIVE -> TextReceiveViewHolder()
            TYPE_IMAGE_SEND -> ImageSendViewHolder()
            TYPE_IMAGE_RECEIVE -> ImageReceiveViewHolder()
            TYPE_AUDIO_SEND -> AudioSendViewHolder()
            TYPE_AUDIO_RECEIVE -> AudioReceiveViewHolder()
            TYPE_VIDEO_SEND -> VideoSendViewHolder()
            TYPE_VIDEO_RECEIVE -> VideoReceiveViewHolder()
            TYPE_LOCATION_SEND -> LocationSendViewHolder()
            TYPE_LOCATION_RECEIVE -> LocationReceiveViewHolder()
            TYPE_FIRE_IMAGE_SEND -> FireImageSendViewHolder()
            TYPE_FIRE_IMAGE_RECEIVE -> FireImageReceiveViewHolder()
            TYPE_ACTIVITY_SEND -> ActivitySendViewHolder()
            TYPE_ACTIVITY_RECEIVE -> ActivityReceiveViewHolder()
            TYPE_FILE_SEND -> FileSendViewHolder()
            TYPE_FILE_RECEIVE -> FileReceiveViewHolder()
            TYPE_USER_SEND -> UserSendViewHolder()
            TYPE_USER_RECEIVE -> UserReceiveViewHolder()
            TYPE_POST_SEND -> PostSendViewHolder()
            TYPE_POST_RECEIVE -> PostReceiveViewHolder()
            else -> TextSendViewHolder()
        }
    }

    // 时间显示
    inner class TimeViewHolder : AppViewHolder(R.layout.item_chat_time) {

        /**
         * Resolved lazily on the first bind and then reused for every message this recycled holder
         * shows.
         */
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        /**
         * Serves two kinds of message with one TextView: withdrawn messages show a tip taken from
         * extra_info, and anything else routed here shows its content as is.
         */
        override fun onBindView(position: Int) {
            val message =
                getItem(position)
            // status=3 为撤回消息，显示提示文字（从 extra_info 中解析）
            if (message.status == ChatMessageBean.STATUS_WITHDRAW) {
                val withdrawTip =
                    getWithdrawTip(
                        message
                    )
                // Used when extra_info is missing, is not valid JSON, or has an empty or absent
                // revoke_tip_text.
                tvTime?.text = withdrawTip ?: "消息已撤回"
            } else {
                // 系统消息（type=100）直接显示内容
                tvTime?.text = message.content
            }
        }
    }

    /**
     * 获取撤回消息的提示文字
     */
    private fun getWithdrawTip(message: ChatMessageBean): String? {
        // Returns null as soon as extra_info is null. optString gives an empty string for a
        // missing key, and takeIf turns that into null. Malformed JSON throws inside the try and
        // also yields null, so the caller needs only one fallback.
        val extraInfo = message.extra_info ?: return null
        return try {
            val json =
                JSONObject(
                    extraInfo
                )
            json.optString("revoke_tip_text")
                .takeIf { it.isNotEmpty() }
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Each bubble row shows the relative time of created_at. The view is set VISIBLE on every
     * bind, so a recycled row never keeps a hidden state from earlier. A holder without the view
     * skips this step.
     */
    private fun bindTime(
        timeView: TextView?,
        message: ChatMessageBean
    ) {
        val view = timeView ?: return
        view.text =
            TimeUtil.getRelativeTime(message.created_at)
        view.visibility = View.VISIBLE
    }

    /**
     * Parsed from the user-card extra_info. Numeric fields default to 0 and missing strings become
     * null, which lets buildUserInfoLine and the card holders treat 0 and null as "not provided".
     */
    private data class UserExtraInfo(
        val id: String?,
        val username: String?,
        val intro: String?,
        val age: Int,
        val height: Int,
        val weight: Int,
        val role: String?,
        val isVerified: Boolean
    )

    /**
     * Returns null for a null, empty or unparsable payload. The card holders then show an empty
     * name, the default intro text and no verified badge.
     */
    private fun parseUserExtra(extraInfo: String?): UserExtraInfo? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            UserExtraInfo(
                id = json.optString("id").takeIf { it.isNotEmpty() },
                username = json.optString("username").takeIf { it.isNotEmpty() },
                intro = json.optString("intro").takeIf { it.isNotEmpty() },
                age = json.optInt("age", 0),
                height = json.optInt("height", 0),
                weight = json.optInt("weight", 0),
                role = json.optString("role").takeIf { it.isNotEmpty() },
                isVerified = json.optBoolean("isVerified", false)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Data for the shared-post card, parsed from extra_info. String fields are null when absent or
     * empty.
     */
    private data class PostExtraInfo(
        val id: String?,
        val username: String?,
        val avatar: String?,
        val content: String?,
        val isVideo: Boolean
    )

    /**
     * Works like parseUserExtra: null or empty input and JSON errors give null, and each missing
     * key gives a null field or false.
     */
    private fun parsePostExtra(extraInfo: String?): PostExtraInfo? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            PostExtraInfo(
                id = json.optString("id").takeIf { it.isNotEmpty() },
                username = json.optString("username").takeIf { it.isNotEmpty() },
                avatar = json.optString("avatar").takeIf { it.isNotEmpty() },
                content = json.optString("content").takeIf { it.isNotEmpty() },
                isVideo = json.optBoolean("isVideo", false)
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Joins only the parts that have data, separated by " · ". Example: age 25, height 180, weight
     * 70, role "R" gives "25岁 · 180cm/70kg · R". Height 165 alone gives "165cm". All zeros and no
     * role give an empty string.
     */
    private fun buildUserInfoLine(extra: UserExtraInfo): String {
        val parts = mutableListOf<String>()
        if (extra.age > 0) {
            parts.add("${extra.age}岁")
        }
        if (extra.height > 0) {
            // Weight is shown only together with height, so a payload with weight but no height
            // shows no body figures.
            if (extra.weight > 0) {
                parts.add("${extra.height}cm/${extra.weight}kg")
            } else {
                parts.add("${extra.height}cm")
            }
        }
        // A role made only of whitespace is dropped, just like a missing one.
        extra.role?.takeIf { it.isNotBlank() }?.let {
            parts.add(it)
        }
        return parts.joinToString(" · ")
    }

    /**
     * Returns Pair(id, title). Unlike the other parsers, missing keys give empty strings here, not
     * null. An empty or non-numeric id therefore fails at toInt in the card click handler, where
     * the exception is caught and printed.
     */
    private fun parseActivityInfo(extraInfo: String?): Pair<String, String>? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            Pair(
                json.optString("id"),
                json.optString("title")
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Accepts two spellings of the payload keys. Size reads "size" when that key exists, otherwise
     * "file_size", and falls back to 0. MIME reads mime_type first, then file_mime. Example:
     * {"file_size":2048,"file_mime":"application/pdf"} gives size 2048 and mime "application/pdf".
     */
    private fun parseFileExtra(extraInfo: String?): FileExtraInfo? {
        if (extraInfo.isNullOrEmpty()) return null
        return try {
            val json = JSONObject(extraInfo)
            FileExtraInfo(
                name = json.optString("file_name").takeIf { it.isNotEmpty() },
                size = if (json.has("size")) json.optLong("size", 0) else json.optLong("file_size", 0),
                mime = json.optString("mime_type").takeIf { it.isNotEmpty() }
                    ?: json.optString("file_mime").takeIf { it.isNotEmpty() }
            )
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Center-crops the avatar and rounds its corners with an 8dp radius converted to pixels. The
     * same placeholder is used while loading and on error. A null view makes this a no-op.
     */
    private fun loadAvatar(
        view: ImageView?,
        avatarUrl: String?
    ) {
        val imageView = view ?: return
        val radius =
            AppUtils.dp2px(context, 8f)
        GlideApp.with(context)
            .load(avatarUrl)
            .placeholder(R.drawable.placeholder)
            .error(R.drawable.placeholder)
            .transform(
                MultiTransformation(
                    CenterCrop(),
                    RoundedCorners(radius)
                )
            )
            .into(imageView)
    }

    /**
     * Used by the send-side holders. When the message has no avatar URL, the current user's cached
     * avatar is shown instead.
     */
    private fun loadSelfAvatar(
        view: ImageView?,
        avatarUrl: String?
    ) {
        val url =
            if (avatarUrl.isNullOrEmpty()) UserCacheManager.getUserAvatar() else avatarUrl
        loadAvatar(view, url)
    }

    /**
     * A click passes the sender id, or an empty string when it is null. A long-press returns false
     * when no listener is set, so the event is not consumed. Both listeners are read at event
     * time, so callbacks set after binding still fire.
     */
    private fun bindAvatarClick(
        view: View?,
        message: ChatMessageBean
    ) {
        view?.setOnClickListener {
            onAvatarClickListener?.invoke(message.from_user_id ?: "")
        }
        view?.setOnLongClickListener {
            val listener = onAvatarLongClickListener ?: return@setOnLongClickListener false
            listener.invoke(message)
            true
        }
    }

    /**
     * Keeps the media box's aspect ratio. The longer side is scaled to 200dp, then the scale is
     * raised when needed so the shorter side reaches at least 100dp. At density 1: 1000x500 gives
     * 200x100; 1000x200 first gives 200x40, then the 0.5 minimum scale wins and gives 500x100;
     * 50x50 scales up to 200x200. A missing or non-positive size leaves the view's current layout
     * size as it was.
     */
    private fun applyMediaSize(
        view: View?,
        width: Int,
        height: Int
    ) {
        if (view == null || width <= 0 || height <= 0) return
        val maxSize = dpToPx(200f)
        val minSize = dpToPx(100f)
        var scale = min(
            maxSize / width.toFloat(),
            maxSize / height.toFloat()
        )
        val minScale = max(
            minSize / width.toFloat(),
            minSize / height.toFloat()
        )
        // The minimum has priority over the maximum, so very elongated media can exceed 200dp on
        // its long side.
        if (scale < minScale) {
            scale = minScale
        }
        val targetWidth = (width * scale).toInt()
        val targetHeight = (height * scale).toInt()
        val params = view.layoutParams
        params.width = targetWidth
        params.height = targetHeight
        // The params object is assigned back so the view requests a new layout with the new size.
        view.layoutParams = params
    }

    /**
     * Truncates toward zero. At density 2.75, 18dp becomes 49px, not 50.
     */
    private fun dpToPx(dp: Float): Int {
        return (dp * context.resources.displayMetrics.density).toInt()
    }

    /**
     * Replaces any long-click listener already on the view and consumes the event by returning
     * true. For views that also get bindAvatarClick, whichever call runs last wins the long-press.
     */
    private fun bindMessageMenu(
        targetView: View?,
        message: ChatMessageBean
    ) {
        val view = targetView ?: return
        view.setOnLongClickListener {
            showMessageMenu(
                view,
                message
            )
            true
        }
    }

    /**
     * The card shows when the message has either a quote id or quote data. When only the id is
     * present, setMessage receives null and the display view has to cope with that.
     */
    private fun bindQuote(
        quoteView: QuoteMessageDisplayView?,
        message: ChatMessageBean
    ) {
        val view = quoteView ?: return

        // 有引用 ID 或引用数据时显示引用卡片，引用数据可能为 null
        val shouldShow = !message.quote_message_id.isNullOrEmpty() || message.quote_message != null

        if (shouldShow) {
            view.visibility = View.VISIBLE
            view.setMessage(message.quote_message)
        } else {
            view.visibility = View.GONE
        }
    }

    /**
     * Opens the popup below the anchor when the anchor's top edge sits within 150dp of the window
     * top, so the menu is not clipped, and above it otherwise. Example at density 3: the threshold
     * is 450px, so an anchor at y=300 gets a bottom menu and one at y=900 gets a top menu.
     */
    private fun showMessageMenu(
        anchorView: View,
        message: ChatMessageBean
    ) {
        val listener = onMessageMenuListener ?: return
        val menuItems =
            buildMenuItems(message)
        if (menuItems.isEmpty()) return

        // getLocationInWindow writes x into index 0 and y into index 1. Only y decides the menu
        // side.
        val location = IntArray(2)
        anchorView.getLocationInWindow(location)
        val y =
            location[1]
        val menuHeight = dpToPx(150f)
        val showBottom = y < menuHeight

        // Each popup action type is forwarded to one listener method. The listener and message are
        // captured when the popup is created, so a later change to onMessageMenuListener does not
        // affect a popup that is already open.
        val popup = ChatMessageMenuPopup(context, menuItems) { action ->
            when (action.type) {
                ChatMessageMenuPopup.MenuItem.TYPE_COPY -> listener.onCopyMessage(message)
                ChatMessageMenuPopup.MenuItem.TYPE_REPORT -> listener.onReportMessage(message)
                ChatMessageMenuPopup.MenuItem.TYPE_DELETE -> listener.onDeleteMessage(message)
                ChatMessageMenuPopup.MenuItem.TYPE_WITHDRAW -> listener.onWithdrawMessage(message)
                ChatMessageMenuPopup.MenuItem.TYPE_QUOTE -> listener.onQuoteMessage(message)
            }
        }

        XPopup.Builder(context)
            .atView(anchorView)
            .hasShadowBg(false)
            .dismissOnTouchOutside(true)
            .popupPosition(if (showBottom) PopupPosition.Bottom else PopupPosition.Top)
            .asCustom(popup)
            .show()
    }

    /**
     * Builds the menu in a fixed order: quote (only when the message has an id), copy (text only),
     * report (messages from others), withdraw (own messages, or any message when the admin flag is
     * set), then delete, which is always added. Example: another user's image, viewed by a
     * non-admin, gives quote, report, delete.
     */
    private fun buildMenuItems(message: ChatMessageBean): List<ChatMessageMenuPopup.MenuItem> {
        val items = mutableListOf<ChatMessageMenuPopup.MenuItem>()
        val isSelf = message.from_user_id == UserCacheManager.getUserId()

        // “引用”选项放在第一位
        if (!message.id.isNullOrEmpty()) {
            items.add(ChatMessageMenuPopup.MenuItem(ChatMessageMenuPopup.MenuItem.TYPE_QUOTE, context.getString(R.string.chat_menu_quote), R.drawable.message_quote))
        }

        if (message.type == ChatMessageBean.TYPE_TEXT) {
            items.add(ChatMessageMenuPopup.MenuItem(ChatMessageMenuPopup.MenuItem.TYPE_COPY, context.getString(R.string.chat_menu_copy), R.drawable.message_copy))
        }

        if (!isSelf) {
            items.add(ChatMessageMenuPopup.MenuItem(ChatMessageMenuPopup.MenuItem.TYPE_REPORT, context.getString(R.string.chat_menu_report), R.drawable.message_report))
        }

        // An admin or owner sees both report and withdraw on other members' messages, because
        // these two checks are independent.
        if (isSelf || isGroupAdminOrOwner) {
            items.add(ChatMessageMenuPopup.MenuItem(ChatMessageMenuPopup.MenuItem.TYPE_WITHDRAW, context.getString(R.string.chat_menu_withdraw), R.drawable.message_withdraw))
        }

        items.add(ChatMessageMenuPopup.MenuItem(ChatMessageMenuPopup.MenuItem.TYPE_DELETE, context.getString(R.string.chat_menu_delete), R.drawable.message_delete))
        return items
    }

    /**
     * Opens a single-image viewer at index 0 and passes the tapped ImageView to the builder as its
     * source view. A null view means no viewer opens.
     */
    private fun showImagePreview(
        srcView: ImageView?,
        imageUrl: String
    ) {
        val view = srcView ?: return
        XPopup.Builder(context)
            .asImageViewer(
                view,
                0,
                mutableListOf<Any>(imageUrl),
                null,
                SmartGlideImageLoader()
            )
            .show()
    }

    /**
     * A burn-after-reading image opens FirePictureActivity, but only for the sender or while the
     * image is not yet destroyed. Any other image opens the in-place preview, and only when
     * image_url is present.
     */
    private fun handleImageClick(
        message: ChatMessageBean,
        srcView: ImageView?
    ) {
        if (message.type == ChatMessageBean.TYPE_FIRE_IMAGE) {
            val isSendMsg = message.from_user_id == UserCacheManager.getUserId()
            if (!message.destroyed || isSendMsg) {
                FirePictureActivity.start(
                    context,
                    message
                )
            }
        } else {
            message.image_url?.let { showImagePreview(srcView, it) }
        }
    }

    /**
     * Prefers a local recording that exists and is non-empty, otherwise falls back to audio_url.
     * The key that identifies a clip therefore changes once a local copy appears or disappears,
     * and playingAudioUrl must follow the same rule.
     */
    private fun resolveAudioPath(message: ChatMessageBean): String? {
        val localPath = message.audio_local_file_path
        if (!localPath.isNullOrEmpty()) {
            val file = File(localPath)
            if (file.exists() && file.length() > 0) {
                return localPath
            }
        }
        return message.audio_url
    }

    /**
     * Status 0 shows the upload spinner. Every other status, including withdrawn, hides it.
     */
    private fun bindAudioUploadStatus(
        view: View?,
        message: ChatMessageBean
    ) {
        view?.visibility = when (message.status) {
            0 -> View.VISIBLE
            else -> View.GONE
        }
    }

    /**
     * Any running frame animation is stopped first, because a recycled holder may still hold the
     * previous row's AnimationDrawable. The bubble's text color is applied as a tint to both the
     * static and the animated icon.
     */
    private fun bindAudioPlayState(view: ImageView?, isPlaying: Boolean, textColor: Int) {
        val icon = view ?: return
        val playingRes = R.drawable.anim_voice_playing_black
        val defaultRes = R.drawable.ic_voice_playing_black_3

        // 停止之前的动画
        (icon.drawable as? AnimationDrawable)?.stop()

        icon.setColorFilter(textColor)

        if (!isPlaying) {
            icon.setImageResource(defaultRes)
        } else {
            // setImageResource creates a new drawable, so the animation has to be fetched again
            // and started after the swap.
            icon.setImageResource(playingRes)
            (icon.drawable as? AnimationDrawable)?.start()
        }
    }

    /**
     * Linear scan that returns the first row whose resolved audio path equals url. It returns -1
     * for a null or empty url, a null list, or no match, and setPlayingAudio uses -1 to skip the
     * refresh.
     */
    private fun findAudioPositionByUrl(url: String?): Int {
        if (url.isNullOrEmpty()) return -1
        val list = data ?: return -1
        return list.indexOfFirst { resolveAudioPath(it) == url }
    }

    /**
     * Name and size come from ChatFileUtil, not from parseFileExtra. A size of 0 or less leaves
     * the size label blank instead of showing "0".
     */
    private fun bindFileInfo(
        message: ChatMessageBean,
        nameView: TextView?,
        sizeView: TextView?,
        iconView: ImageView?
    ) {
        val fileName = ChatFileUtil.resolveFileName(message)
        val fileSize = ChatFileUtil.resolveFileSize(message)
        ChatFileUtil.resolveFileMime(message)

        nameView?.text = fileName
        sizeView?.text = if (fileSize > 0) ChatFileUtil.formatFileSize(fileSize) else ""
        ChatFileUtil.setFileTypeIcon(iconView, message)
    }

    // 文件点击处理逻辑
    private fun handleFileClick(message: ChatMessageBean) {
        // 优先使用外部设置的回调
        val listener = onFileClickListener
        // The external callback is read at click time and, when set, fully replaces the built-in
        // detail screen.
        if (listener != null) {
            listener.invoke(message)
            return
        }
        // 否则打开文件详情页
        FileMessageDetailActivity.start(context, message)
    }

    // 下载文件，可选下载完成后打开
    private fun downloadFile(message: ChatMessageBean, autoOpen: Boolean) {
        // Downloads a message's file into app storage, marks its progress in downloadingFiles, and
        // optionally opens it when done. A message without a URL only shows a toast.
        val fileUrl = message.file_url
        if (fileUrl.isNullOrEmpty()) {
            toast("文件地址为空")
            return
        }

        // 防止重复下载
        if (downloadingFiles.containsKey(fileUrl)) {
            // A URL already in downloadingFiles is skipped. Entries are removed on success and on
            // failure, so a failed download can be started again.
            return
        }

        // 准备保存路径
        val directory = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
            ?: context.cacheDir
        // Uses the app-specific external Downloads directory, or the internal cache when that
        // returns null, and keeps chat files in a chat_files subfolder.
        val chatFilesDir = File(directory, "chat_files")
        if (!chatFilesDir.exists()) {
            chatFilesDir.mkdirs()
        }

        // Uses the resolved file name, falling back to a timestamp name such as file_1700000000000
        // when none is found.
        var fileName = ChatFileUtil.resolveFileName(message)
        if (fileName.isNullOrEmpty()) {
            fileName = "file_${System.currentTimeMillis()}"
        }
        val outputFile = File(chatFilesDir, fileName)

        // 如果文件已存在且有效，直接处理
        if (outputFile.exists() && outputFile.length() > 0) {
            // A non-empty file already at the target path counts as downloaded. The path is
            // recorded on the message and no network request is made.
            message.file_local_path = outputFile.absolutePath
            notifyItemChangedForMessage(message)
            if (autoOpen) {
                openLocalFile(outputFile, message)
            }
            return
        }

        // 开始下载
        downloadingFiles[fileUrl] = 0
        notifyItemChangedForMessage(message)

        // 使用 EasyHttp 下载
        EasyHttp.download(ApplicationLifecycle.getInstance())
            .method(HttpMethod.GET)
            .file(outputFile)
            .url(fileUrl)
            .resumableTransfer(true)
            .listener(object : OnDownloadListener {
                // Clears the progress entry first, records the saved path on the message object,
                // refreshes its row, and opens the file only when the caller asked for it.
                override fun onDownloadSuccess(file: File) {
                    downloadingFiles.remove(fileUrl)
                    message.file_local_path = file.absolutePath
                    notifyItemChangedForMessage(message)
                    if (autoOpen) {
                        openLocalFile(file, message)
                    }
                }

                // Each progress callback stores the latest value and refreshes the row, so rows
                // with frequent updates rebind many times during one download.
                override fun onDownloadProgressChange(file: File, progress: Int) {
                    downloadingFiles[fileUrl] = progress
                    notifyItemChangedForMessage(message)
                }

                override fun onDownloadStart(file: File) {}

                override fun onDownloadEnd(file: File) {}

                // Removing the entry lets the user retry. The row is refreshed so any progress
                // display is cleared.
                override fun onDownloadFail(file: File, throwable: Throwable) {
                    downloadingFiles.remove(fileUrl)
                    notifyItemChangedForMessage(message)
                    toast("文件下载失败")
                }
            })
            .start()
    }

    // 打开本地文件
    private fun openLocalFile(file: File, message: ChatMessageBean) {
        // Routes by MIME type. A missing or empty file gives a toast. Video opens in the in-app
        // player with the local path, audio plays through VoicePlayer, and anything else goes to
        // an external app, defaulting to application/octet-stream when the MIME type is unknown.
        if (!file.exists() || file.length() <= 0) {
            toast("文件不存在")
            return
        }

        val fileName = ChatFileUtil.resolveFileName(message)
        val mime = ChatFileUtil.resolveFileMime(message)

        // 视频和音频由 App 内部播放
        if (ChatFileUtil.isVideoFile(mime)) {
            VideoPlayerActivity.start(context, file.absolutePath, true, fileName)
            return
        }
        if (ChatFileUtil.isAudioFile(mime)) {
            VoicePlayer.play(file.absolutePath)
            return
        }

        // 其他文件尝试外部打开
        openWithExternalApp(file, mime ?: "application/octet-stream")
    }

    // 调用外部应用打开
    private fun openWithExternalApp(file: File, mimeType: String) {
        // The authority must equal the FileProvider authority declared in the manifest.
        // getUriForFile throws IllegalArgumentException otherwise, and this call is outside the
        // try below.
        val uri: Uri = FileProvider.getUriForFile(
            context,
            AppConfig.getPackageName() + ".provider",
            file
        )
        // The read-grant flag lets the chosen app open the content URI without storage permission.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, mimeType)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        // The try catches a failure to start the chooser, for example when no app can handle it,
        // and reports it with a toast instead of crashing.
        try {
            context.startActivity(Intent.createChooser(intent, "打开文件"))
        } catch (e: Exception) {
            toast("没有可用应用打开该文件")
        }
    }

    // 获取本地文件对象（优先检查本地路径）
    private fun resolveLocalFile(message: ChatMessageBean): File? {
        // 如果已经标记了本地路径
        val localPath = message.file_local_path
        // Checks the recorded download path first. If that file is missing or empty, it treats a
        // file_url that does not start with "http" (which also covers https) as a local path.
        // Returns null when neither gives a non-empty existing file.
        if (!localPath.isNullOrEmpty()) {
            val file = File(localPath)
            if (file.exists() && file.length() > 0) return file
        }

        // 如果消息本身就是本地路径
        val fileUrl = message.file_url
        if (fileUrl.isNullOrEmpty() || fileUrl.startsWith("http")) {
            return null
        }

        val localFile = File(fileUrl)
        return if (localFile.exists() && localFile.length() > 0) localFile else null
    }

    private fun notifyItemChangedForMessage(message: ChatMessageBean) {
        // Finds the first row holding the same object, or any row whose id equals the message's
        // non-empty id. A message without an id matches only by identity, and a null list gives
        // -1, so no refresh happens.
        val index = data?.indexOfFirst { it === message || (!message.id.isNullOrEmpty() && it.id == message.id) } ?: -1
        if (index != -1) {
            notifyItemChanged(index)
        }
    }

    private fun bindFireStatus(
        message: ChatMessageBean,
        isMe: Boolean,
        ivIcon: ImageView?,
        tvStatus: TextView?
    ) {
        // Only a received image that is already destroyed turns grey with "已查看". Sent images
        // always show the accent color and "点击查看", whatever their destroyed flag.
        val isOpened = message.destroyed
        if (!isMe && isOpened) {
            // 对方已打开，置灰
            tvStatus?.text = "已查看"
            val grayColor = ContextCompat.getColor(context, R.color.text_color_secondary)
            tvStatus?.setTextColor(grayColor)
            ivIcon?.setColorFilter(grayColor)
        } else {
            // 未打开 或 我自己发的
            tvStatus?.text = "点击查看"
            val orangeColor = ContextCompat.getColor(context, R.color.common_accent_color)
            tvStatus?.setTextColor(orangeColor)
            ivIcon?.setColorFilter(orangeColor)
        }
    }

    /**
     * 显示群成员昵称 + 角色图标
     */
    private fun bindGroupSender(
        container: View?,
        nameView: TextView?,
        roleView: TextView?,
        message: ChatMessageBean
    ) {
        // All three views are required. A layout that lacks any of them is left untouched.
        if (container == null || nameView == null || roleView == null) return

        // Only chat_type 1 shows the sender line. A null or any other value hides the container.
        if (message.chat_type == null || message.chat_type != 1) {
            container.visibility = View.GONE
            return
        }
        container.visibility = View.VISIBLE

        // 获取成员昵称：群昵称优先，其次用户名，都为空时显示“成员”
        val groupName = message.group_nickname?.takeIf { it.isNotEmpty() }
            ?: message.username?.takeIf { it.isNotEmpty() }
            ?: "成员"

        // 确定图标资源
        val iconRes = when (message.role) {
            2 -> R.drawable.role_owner
            1 -> R.drawable.role_admin
            else -> null
        }

        if (iconRes != null) {
            // 在名字后面添加 3 个空格，图标放在第一个空格上
            val fullString = "$groupName   "
            // The name is followed by three spaces so the image span has a character to replace,
            // with padding after it.
            val spannable = SpannableString(fullString)

            val drawable = ContextCompat.getDrawable(context, iconRes)
            if (drawable != null) {
                // 1. 设置图标尺寸：固定高度 18dp
                val heightPx = dpToPx(18f)

                // 2. 宽度随图标变化：管理员 40dp，群主 32dp
                val widthPx = if (message.role == 2) dpToPx(32f) else dpToPx(40f)

                // A drawable has no size until its bounds are set, so this sets the 18dp height
                // and per-role width it is drawn at.
                drawable.setBounds(0, 0, widthPx, heightPx)

                // 3. 图标放在名字后的第一个字符位置
                val startPos = groupName.length
                // The span covers exactly one character, the first trailing space. Example:
                // "Alice" has length 5, so the span covers [5, 6). If the drawable cannot be
                // loaded, the name is shown with plain trailing spaces.
                val endPos = startPos + 1

                // 使用自定义 Span 垂直居中
                val centerSpan = CenterImageSpan(drawable)
                spannable.setSpan(centerSpan, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }

            // 设置文字为水平、垂直居中（让含图标的文字块居中）
            nameView.gravity = Gravity.CENTER
            nameView.text = spannable

            // 隐藏原有的独立角色TextView（因为图标已经包含了角色信息）
            roleView.visibility = View.GONE

        } else {
            // 普通成员：不显示图标
            nameView.text = groupName
            // 隐藏原有的独立角色TextView
            roleView.visibility = View.GONE
        }
    }
    // --- 文本消息 ------

    inner class TextSendViewHolder : AppViewHolder(R.layout.item_chat_text_send) {
        private val tvText: TextView? by lazy { findViewById(R.id.tv_chat_text) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val bubbleView: View? by lazy { findViewById(R.id.fl_chat_bubble) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Bubble background and text color come from ChatBubbleManager keyed by bubble_id. The
         * boolean marks the send side.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            tvText?.setTextColor(ChatBubbleManager.getTextColor(message.bubble_id))
            bubbleView?.background = ChatBubbleManager.getBubbleBackground(context, message.bubble_id, true)
            tvText?.text = message.content

            // 动态设置最大宽度：屏幕宽度减去预留的 150dp
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val timeWidthDp = 150
            // The text bubble is capped at screen width minus 150dp, rounded by adding 0.5.
            // Example: 1080px wide at density 3 gives 1080 - 450 = 630px. It is recomputed on
            // every bind, so rotation or a resize takes effect on the next bind.
            val maxWidth = screenWidth - (timeWidthDp * displayMetrics.density + 0.5f).toInt()

            tvText?.maxWidth = maxWidth

            // A sent row falls back to the current user's cached avatar when the message has none.
            loadSelfAvatar(
                ivAvatar,
                message.avatar
            )
            bindAvatarClick(
                ivAvatar,
                message
            )
            bindMessageMenu(
                bubbleView,
                message
            )
            bindQuote(quoteView, message)
        }
    }

    inner class TextReceiveViewHolder :
        AppViewHolder(R.layout.item_chat_text_receive) {
        private val tvText: TextView? by lazy { findViewById(R.id.tv_chat_text) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val bubbleView: View? by lazy { findViewById(R.id.fl_chat_bubble) }
        private val tvTime: TextView? by lazy {
            findViewById(R.id.tv_chat_time)
        }
        private val llGroupSender: View? by lazy {
            findViewById(R.id.ll_group_sender)
        }
        private val tvChatSender: TextView? by lazy {
            findViewById(R.id.tv_chat_sender)
        }
        private val tvChatRole: TextView? by lazy {
            findViewById(R.id.tv_chat_role)
        }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 群聊昵称 + 角色图标绑定
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            // Receive rows with bubble_id "0" always use black text. Any other id takes its color
            // from ChatBubbleManager.
            if (message.bubble_id == "0") {
                tvText?.setTextColor(Color.BLACK)
            } else {
                tvText?.setTextColor(ChatBubbleManager.getTextColor(message.bubble_id))
            }

            bubbleView?.background = ChatBubbleManager.getBubbleBackground(context, message.bubble_id, false)
            tvText?.text = message.content

            // 动态设置最大宽度
            val displayMetrics = context.resources.displayMetrics
            val screenWidth = displayMetrics.widthPixels
            val marginDp = 150
            val maxWidth = screenWidth - (marginDp * displayMetrics.density + 0.5f).toInt()

            tvText?.maxWidth = maxWidth
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            bindMessageMenu(bubbleView, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 图片消息 ---

    inner class ImageReceiveViewHolder : AppViewHolder(R.layout.item_chat_image_receive) {
        private val imageContainer: FrameLayout? by lazy { findViewById(R.id.fl_image_container) }
        private val ivImage: ImageView? by lazy { findViewById(R.id.iv_chat_image) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Receive-side image row. It adds the group sender line and sizes the container from the
         * message's stored dimensions before the image loads.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)
            // The container is sized before loading, so the row's height is known up front and a
            // recycled row takes the new message's proportions.
            applyMediaSize(imageContainer, message.width, message.height)
            GlideApp.with(context).load(message.image_url).into(ivImage!!)
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            // 点击图片逻辑
            ivImage?.setOnClickListener {
                // handleImageClick decides whether a preview opens. The same ImageView is passed
                // as the viewer's source view.
                handleImageClick(message, ivImage)
            }
            bindMessageMenu(ivImage, message)
            bindQuote(quoteView, message)
        }
    }

    inner class ImageSendViewHolder : AppViewHolder(R.layout.item_chat_image_send) {
        private val imageContainer: FrameLayout? by lazy { findViewById(R.id.fl_image_container) }
        private val ivImage: ImageView? by lazy { findViewById(R.id.iv_chat_image) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Send-side image row. It shows the same image content as the receive row, without the
         * group sender line and with the self-avatar fallback.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            applyMediaSize(
                imageContainer,
                message.width,
                message.height
            )

            GlideApp.with(context)
                .load(message.image_url)
                .into(ivImage!!)

            loadSelfAvatar(
                ivAvatar,
                message.avatar
            )
            bindAvatarClick(
                ivAvatar,
                message
            )

            ivImage?.setOnClickListener {
                handleImageClick(
                    message,
                    ivImage
                )
            }
            bindMessageMenu(
                ivImage,
                message
            )
            bindQuote(quoteView, message)
        }
    }

    inner class FireImageSendViewHolder :
        AppViewHolder(R.layout.item_chat_fire_image_send) {
        // 整个容器和状态组件
        private val container: View? by lazy { findViewById(R.id.view_fire_container) }
        private val ivIcon: ImageView? by lazy { findViewById(R.id.iv_fire_icon) }
        private val tvStatus: TextView? by lazy { findViewById(R.id.tv_fire_status) }

        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * The sender's burn-after-reading row opens the picture on every tap, and bindFireStatus
         * keeps it in the accent style.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            // 绑定状态
            bindFireStatus(message, true, ivIcon, tvStatus)

            // The tap targets the whole fire container, which is also the long-press menu target.
            container?.setOnClickListener {
                // 发送方点击随时可以查看
                FirePictureActivity.start(context, message)
            }

            bindMessageMenu(container, message)
            bindQuote(quoteView, message)
        }
    }

    inner class FireImageReceiveViewHolder :
        AppViewHolder(R.layout.item_chat_fire_image_receive) {
        // 整个容器和状态组件
        private val container: View? by lazy { findViewById(R.id.view_fire_container) }
        private val ivIcon: ImageView? by lazy { findViewById(R.id.iv_fire_icon) }
        private val tvStatus: TextView? by lazy { findViewById(R.id.tv_fire_status) }

        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Receive-side burn-after-reading row. It shows a greyed status once the image is
         * destroyed and blocks opening it again.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定昵称
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            // The destroyed flag is read once at bind time. The click handler uses this copy, so
            // the row has to be rebound after the message changes for taps to stop opening it.
            val isOpened = message.destroyed
            bindFireStatus(message, false, ivIcon, tvStatus)

            container?.setOnClickListener {
                // 接收方只能查看未销毁的图片
                if (!isOpened) {
                    FirePictureActivity.start(context, message)
                }
            }

            bindMessageMenu(container, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 语音消息 ------

    inner class AudioSendViewHolder : AppViewHolder(R.layout.item_chat_audio_send) {
        private val tvDuration: TextView? by lazy { findViewById(R.id.tv_audio_duration) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val viewAudioBg: View? by lazy { findViewById(R.id.view_audio_bg) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val ivAudioPlay: ImageView? by lazy { findViewById(R.id.iv_audio_play) }
        private val uploadLoading: View? by lazy { findViewById(R.id.pb_audio_upload) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent voice row. It shows the duration, the upload spinner while status is 0, and an
         * animated icon while this clip is the one in playingAudioUrl.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            val textColor = ChatBubbleManager.getTextColor(message.bubble_id)
            viewAudioBg?.background = ChatBubbleManager.getBubbleBackground(context, message.bubble_id, true)
            tvDuration?.setTextColor(textColor)
            // Shows the seconds followed by a double-quote mark, for example 12".
            tvDuration?.text = "${message.audio_seconds}\""
            loadSelfAvatar(
                ivAvatar,
                message.avatar
            )
            bindAvatarClick(
                ivAvatar,
                message
            )
            bindAudioUploadStatus(
                uploadLoading,
                message
            )

            // Compares with the same resolver setPlayingAudio uses. An empty path never counts as
            // playing, even when the field is null.
            val audioPath = resolveAudioPath(message)
            val isPlaying = !audioPath.isNullOrEmpty() && audioPath == playingAudioUrl
            bindAudioPlayState(ivAudioPlay, isPlaying, textColor)

            // The tap only starts playback. The icon changes when the owner of this adapter
            // reports the new state through setPlayingAudio.
            viewAudioBg?.setOnClickListener {
                if (audioPath != null) {
                    VoicePlayer.play(
                        audioPath
                    )
                }
            }
            bindMessageMenu(
                viewAudioBg,
                message
            )
            bindQuote(quoteView, message)
        }
    }

    inner class AudioReceiveViewHolder : AppViewHolder(R.layout.item_chat_audio_receive) {
        private val tvDuration: TextView? by lazy { findViewById(R.id.tv_audio_duration) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val viewAudioBg: View? by lazy { findViewById(R.id.view_audio_bg) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称控件
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val ivAudioPlay: ImageView? by lazy { findViewById(R.id.iv_audio_play) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received voice row. It adds the group sender line and has no upload spinner.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            val textColor = ChatBubbleManager.getTextColor(message.bubble_id)
            viewAudioBg?.background = ChatBubbleManager.getBubbleBackground(context, message.bubble_id, false)
            tvDuration?.setTextColor(textColor)
            tvDuration?.text = "${message.audio_seconds}\""

            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            // For received clips this is usually audio_url, unless a local copy exists, in which
            // case the local path becomes the play key.
            val audioUrl = resolveAudioPath(message)
            val isPlaying = !audioUrl.isNullOrEmpty() && audioUrl == playingAudioUrl
            bindAudioPlayState(ivAudioPlay, isPlaying, textColor)

            viewAudioBg?.setOnClickListener {
                audioUrl?.let { url -> VoicePlayer.play(url) }
            }
            bindMessageMenu(viewAudioBg, message)
            bindQuote(quoteView, message)
        }
    }
    // --- 视频消息 ------

    inner class VideoSendViewHolder :
        AppViewHolder(R.layout.item_chat_video_send) {
        private val ivVideo: ImageView? by lazy { findViewById(R.id.iv_chat_video) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val ivPlay: ImageView? by lazy { findViewById(R.id.iv_video_play) }
        private val videoContainer: FrameLayout? by lazy { findViewById(R.id.fl_video_container) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent video row. The cover box is sized from the stored dimensions and any of the three
         * views starts playback.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            applyMediaSize(videoContainer, message.width, message.height)
            // Uses image_url as the cover when present, otherwise loads video_url directly.
            val coverUrl = message.image_url ?: message.video_url
            GlideApp.with(context).load(coverUrl).into(ivVideo!!)
            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            // One closure serves the container, the play icon and the cover. Nothing opens when
            // video_url is null.
            val playVideo = {
                message.video_url?.let { VideoPlayerActivity.start(context, it, false, "视频播放") }
            }
            videoContainer?.setOnClickListener { playVideo() }
            ivPlay?.setOnClickListener { playVideo() }
            ivVideo?.setOnClickListener { playVideo() }
            // The menu is attached to all three overlapping views, so a long-press on any of them
            // opens it.
            bindMessageMenu(videoContainer, message)
            bindMessageMenu(ivVideo, message)
            bindMessageMenu(ivPlay, message)
            bindQuote(quoteView, message)
        }
    }

    inner class VideoReceiveViewHolder :
        AppViewHolder(R.layout.item_chat_video_receive) {
        private val ivVideo: ImageView? by lazy { findViewById(R.id.iv_chat_video) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val ivPlay: ImageView? by lazy { findViewById(R.id.iv_video_play) }
        private val videoContainer: FrameLayout? by lazy { findViewById(R.id.fl_video_container) }

        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称和角色控件
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received video row, with the group sender line. Its click and menu wiring is the same as
         * on the sent side.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            applyMediaSize(videoContainer, message.width, message.height)
            // 优先显示 imageUrl，如果为空显示 videoUrl
            val coverUrl = message.image_url ?: message.video_url
            GlideApp.with(context).load(coverUrl).into(ivVideo!!)
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            val playVideo = {
                message.video_url?.let {
                    VideoPlayerActivity.start(context, it, false, "视频播放")
                }
            }

            videoContainer?.setOnClickListener { playVideo() }
            ivPlay?.setOnClickListener { playVideo() }
            ivVideo?.setOnClickListener { playVideo() }

            bindMessageMenu(videoContainer, message)
            bindMessageMenu(ivVideo, message)
            bindMessageMenu(ivPlay, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 位置消息 ------

    inner class LocationSendViewHolder :
        AppViewHolder(R.layout.item_chat_location_send) {
        private val ivMapSnapshot: ShapeImageView? by lazy { findViewById(R.id.iv_map_snapshot) }
        private val tvLocationName: TextView? by lazy { findViewById(R.id.tv_location_name) }
        private val tvLocationAddress: TextView? by lazy { findViewById(R.id.tv_location_address) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent location row. The whole row opens the map, and a null name or address is passed as
         * an empty string.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            GlideApp.with(context).load(message.image_url)
                .placeholder(R.drawable.map_placeholder)
                .error(R.drawable.map_placeholder)
                .into(ivMapSnapshot!!)
            tvLocationName?.text = message.location_name
            tvLocationAddress?.text = message.location_address
            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            // Both click and long-press sit on itemView, so tapping the time or avatar area also
            // reaches these listeners, unless the avatar's own listeners take the event first.
            itemView.setOnClickListener {
                LocationMapActivity.start(
                    context = context,
                    locationName = message.location_name ?: "",
                    locationAddress = message.location_address ?: "",
                    latitude = message.latitude,
                    longitude = message.longitude
                )
            }
            bindMessageMenu(itemView, message)
            bindQuote(quoteView, message)
        }
    }

    inner class LocationReceiveViewHolder :
        AppViewHolder(R.layout.item_chat_location_receive) {
        private val ivMapSnapshot: ShapeImageView? by lazy { findViewById(R.id.iv_map_snapshot) }
        private val tvLocationName: TextView? by lazy { findViewById(R.id.tv_location_name) }
        private val tvLocationAddress: TextView? by lazy { findViewById(R.id.tv_location_address) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称控件
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received location row, with the group sender line. Its map click and menu target are the
         * same as on the sent side.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            GlideApp.with(context).load(message.image_url)
                .placeholder(R.drawable.map_placeholder)
                .error(R.drawable.map_placeholder)
                .into(ivMapSnapshot!!)
            tvLocationName?.text = message.location_name
            tvLocationAddress?.text = message.location_address
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            itemView.setOnClickListener {
                LocationMapActivity.start(
                    context = context,
                    locationName = message.location_name ?: "",
                    locationAddress = message.location_address ?: "",
                    latitude = message.latitude,
                    longitude = message.longitude
                )
            }
            bindMessageMenu(itemView, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 活动卡片 ------

    inner class ActivitySendViewHolder :
        AppViewHolder(R.layout.item_chat_activity_send) {
        private val ivActivityCover: ImageView? by lazy { findViewById(R.id.iv_activity_cover) }
        private val tvActivityTitle: TextView? by lazy { findViewById(R.id.tv_activity_title) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardActivity: View? by lazy { findViewById(R.id.card_activity) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent activity card. The title comes from extra_info, the cover from image_url, and the
         * click opens the activity by its numeric id.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            val activityInfo =
                parseActivityInfo(
                    message.extra_info
                )
            // An unparsable payload shows an empty title. A missing "title" key gives an empty
            // string anyway.
            tvActivityTitle?.text =
                activityInfo?.second ?: ""
            GlideApp.with(context).load(message.image_url)
                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                .into(ivActivityCover!!)
            loadSelfAvatar(
                ivAvatar,
                message.avatar
            )
            bindAvatarClick(
                ivAvatar,
                message
            )
            cardActivity?.setOnClickListener {
                // The id is converted to Int only at click time. A non-numeric or empty id throws,
                // and the exception is caught and printed, so the tap does nothing.
                activityInfo?.let {
                    try {
                        ActivityDetailActivity.start(context, it.first.toInt())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            bindMessageMenu(
                cardActivity,
                message
            )
            bindQuote(quoteView, message)
        }
    }

    inner class ActivityReceiveViewHolder :
        AppViewHolder(R.layout.item_chat_activity_receive) {
        private val ivActivityCover: ImageView? by lazy { findViewById(R.id.iv_activity_cover) }
        private val tvActivityTitle: TextView? by lazy { findViewById(R.id.tv_activity_title) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardActivity: View? by lazy { findViewById(R.id.card_activity) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称控件
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received activity card, with the group sender line.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            val activityInfo =
                parseActivityInfo(
                    message.extra_info
                )
            tvActivityTitle?.text =
                activityInfo?.second ?: ""
            GlideApp.with(context).load(message.image_url)
                .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                .into(ivActivityCover!!)
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            cardActivity?.setOnClickListener {
                activityInfo?.let {
                    try {
                        ActivityDetailActivity.start(context, it.first.toInt())
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            bindMessageMenu(cardActivity, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 文件消息 ------

    inner class FileSendViewHolder : AppViewHolder(R.layout.item_chat_file_send) {
        private val ivFileIcon: ImageView? by lazy { findViewById(R.id.iv_file_icon) }
        private val tvFileName: TextView? by lazy { findViewById(R.id.tv_file_name) }
        private val tvFileSize: TextView? by lazy { findViewById(R.id.tv_file_size) }
        private val ivFileType: ImageView? by lazy { findViewById(R.id.iv_file_type) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardFile: View? by lazy { findViewById(R.id.card_file) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent file card. Name, size and type icon come from ChatFileUtil, and a tap goes through
         * handleFileClick.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            bindFileInfo(message, tvFileName, tvFileSize, ivFileIcon)
            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            cardFile?.setOnClickListener {
                handleFileClick(message)
            }
            bindMessageMenu(cardFile, message)
            bindQuote(quoteView, message)
        }
    }

    inner class FileReceiveViewHolder : AppViewHolder(R.layout.item_chat_file_receive) {
        private val ivFileIcon: ImageView? by lazy { findViewById(R.id.iv_file_icon) }
        private val tvFileName: TextView? by lazy { findViewById(R.id.tv_file_name) }
        private val tvFileSize: TextView? by lazy { findViewById(R.id.tv_file_size) }
        private val ivFileType: ImageView? by lazy { findViewById(R.id.iv_file_type) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardFile: View? by lazy { findViewById(R.id.card_file) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称控件
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received file card, with the group sender line. Its click path is the same as on the
         * sent side.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            bindFileInfo(message, tvFileName, tvFileSize, ivFileIcon)
            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)

            cardFile?.setOnClickListener {
                handleFileClick(message)
            }
            bindMessageMenu(cardFile, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 用户名片卡片 ------

    inner class UserSendViewHolder : AppViewHolder(R.layout.item_chat_user_send) {
        private val ivUserAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvUserName: TextView? by lazy { findViewById(R.id.tv_user_name) }
        private val ivVerified: ImageView? by lazy { findViewById(R.id.iv_user_verified) }
        private val tvUserInfo: TextView? by lazy { findViewById(R.id.tv_user_info) }
        private val tvUserIntro: TextView? by lazy { findViewById(R.id.tv_user_intro) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardUser: View? by lazy { findViewById(R.id.card_user) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent user card. Name, stats line, intro and verified badge come from the parsed
         * extra_info. The card's avatar image is the message's image_url.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)
            val extra = parseUserExtra(message.extra_info)
            tvUserName?.text = extra?.username ?: ""
            // A missing or whitespace-only intro shows the default text instead.
            tvUserIntro?.text = extra?.intro?.takeIf { it.isNotBlank() } ?: "暂无介绍"
            tvUserInfo?.text = extra?.let { buildUserInfoLine(it) } ?: ""
            ivVerified?.visibility = if (extra?.isVerified == true) View.VISIBLE else View.GONE

            val radius =
                AppUtils.dp2px(context, 6f)
            // The card avatar uses a 6dp corner radius, smaller than the 8dp chat avatar, and
            // falls back to default_avatar.
            GlideApp.with(context)
                .load(message.image_url)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                .into(ivUserAvatar!!)

            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            // Opens the profile only when the payload had a non-empty id. Otherwise the tap does
            // nothing.
            cardUser?.setOnClickListener {
                extra?.id?.let { otherUserId ->
                    OtherProfileActivity.start(context, otherUserId)
                }
            }
            bindMessageMenu(cardUser, message)
            bindQuote(quoteView, message)
        }
    }

    inner class UserReceiveViewHolder : AppViewHolder(R.layout.item_chat_user_receive) {
        private val ivUserAvatar: ImageView? by lazy { findViewById(R.id.iv_user_avatar) }
        private val tvUserName: TextView? by lazy { findViewById(R.id.tv_user_name) }
        private val ivVerified: ImageView? by lazy { findViewById(R.id.iv_user_verified) }
        private val tvUserInfo: TextView? by lazy { findViewById(R.id.tv_user_info) }
        private val tvUserIntro: TextView? by lazy { findViewById(R.id.tv_user_intro) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardUser: View? by lazy { findViewById(R.id.card_user) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称和角色
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received user card, with the group sender line.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称 + 角色图标
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            val extra = parseUserExtra(message.extra_info)
            tvUserName?.text = extra?.username ?: ""
            tvUserIntro?.text = extra?.intro?.takeIf { it.isNotBlank() } ?: "暂无介绍"
            tvUserInfo?.text = extra?.let { buildUserInfoLine(it) } ?: ""
            ivVerified?.visibility = if (extra?.isVerified == true) View.VISIBLE else View.GONE

            val radius =
                AppUtils.dp2px(context, 6f)
            GlideApp.with(context)
                .load(message.image_url)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                .into(ivUserAvatar!!)

            loadAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            cardUser?.setOnClickListener {
                extra?.id?.let { otherUserId ->
                    OtherProfileActivity.start(context, otherUserId)
                }
            }
            bindMessageMenu(cardUser, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 帖子卡片 ------

    inner class PostSendViewHolder : AppViewHolder(R.layout.item_chat_post_send) {
        private val ivPostImage: ImageView? by lazy { findViewById(R.id.iv_post_image) }
        private val tvPostContent: TextView? by lazy { findViewById(R.id.tv_post_content) }
        private val ivPostUserAvatar: ImageView? by lazy { findViewById(R.id.iv_post_user_avatar) }
        private val tvPostUsername: TextView? by lazy { findViewById(R.id.tv_post_username) }
        private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardPost: View? by lazy { findViewById(R.id.card_post) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }
        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Sent post card. Author name and text come from extra_info, while the post picture comes
         * from image_url.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            val extra = parsePostExtra(message.extra_info)
            tvPostUsername?.text = extra?.username ?: ""
            tvPostContent?.text = extra?.content ?: ""

            // The picture view is hidden when image_url is empty, so text-only posts collapse the
            // image area.
            val imageUrl = message.image_url
            if (!imageUrl.isNullOrEmpty()) {
                ivPostImage?.visibility = View.VISIBLE
                GlideApp.with(context).load(imageUrl)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                    .into(ivPostImage!!)
            } else {
                ivPostImage?.visibility = View.GONE
            }

            val radius =
                AppUtils.dp2px(context, 6f)
            // The author avatar uses extra.avatar. A null extra or avatar shows default_avatar.
            GlideApp.with(context)
                .load(extra?.avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                .into(ivPostUserAvatar!!)

            loadSelfAvatar(ivAvatar, message.avatar)
            bindAvatarClick(ivAvatar, message)
            // runCatching swallows the failure when the id is not an integer, so such a tap does
            // nothing.
            cardPost?.setOnClickListener {
                extra?.id?.let {
                    runCatching { PostDetailActivity.start(context, it.toInt()) }
                }
            }
            bindMessageMenu(cardPost, message)
            bindQuote(quoteView, message)
        }
    }

    inner class PostReceiveViewHolder : AppViewHolder(R.layout.item_chat_post_receive) {
        private val ivPostImage: ImageView? by lazy { findViewById(R.id.iv_post_image) }
        private val tvPostContent: TextView? by lazy { findViewById(R.id.tv_post_content) }
        private val ivPostUserAvatar: ImageView? by lazy { findViewById(R.id.iv_post_user_avatar) }
        private val tvPostUsername: TextView? by lazy { findViewById(R.id.tv_post_username) }
        private val ivSenderAvatar: ImageView? by lazy { findViewById(R.id.iv_chat_avatar) }
        private val cardPost: View? by lazy { findViewById(R.id.card_post) }
        private val tvTime: TextView? by lazy { findViewById(R.id.tv_chat_time) }

        // 群聊昵称和角色
        private val llGroupSender: View? by lazy { findViewById(R.id.ll_group_sender) }
        private val tvChatSender: TextView? by lazy { findViewById(R.id.tv_chat_sender) }
        private val tvChatRole: TextView? by lazy { findViewById(R.id.tv_chat_role) }

        private val quoteView: QuoteMessageDisplayView? by lazy { findViewById(R.id.quote_message_view) }

        /**
         * Received post card, with the group sender line. The content and click handling match the
         * sent side.
         */
        override fun onBindView(position: Int) {
            val message = getItem(position)
            bindTime(tvTime, message)

            // 绑定群昵称和角色
            bindGroupSender(llGroupSender, tvChatSender, tvChatRole, message)

            val extra = parsePostExtra(message.extra_info)
            tvPostUsername?.text = extra?.username ?: ""
            tvPostContent?.text = extra?.content ?: ""

            val imageUrl = message.image_url
            if (!imageUrl.isNullOrEmpty()) {
                ivPostImage?.visibility = View.VISIBLE
                GlideApp.with(context).load(imageUrl)
                    .placeholder(R.drawable.placeholder).error(R.drawable.placeholder)
                    .into(ivPostImage!!)
            } else {
                ivPostImage?.visibility = View.GONE
            }

            val radius =
                AppUtils.dp2px(context, 6f)
            GlideApp.with(context)
                .load(extra?.avatar)
                .placeholder(R.drawable.default_avatar)
                .error(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                .into(ivPostUserAvatar!!)

            loadAvatar(ivSenderAvatar, message.avatar)
            bindAvatarClick(ivSenderAvatar, message)
            cardPost?.setOnClickListener {
                extra?.id?.let {
                    runCatching { PostDetailActivity.start(context, it.toInt()) }
                }
            }
            bindMessageMenu(cardPost, message)
            bindQuote(quoteView, message)
        }
    }

    // --- 文件附加信息 ---
    private data class FileExtraInfo(
        val name: String?,
        val size: Long,
        val mime: String?
    )

    /**
     * Gets the sender's user id, or an empty string when the message has none.
     */
    var onAvatarClickListener: ((String) -> Unit)? = null

    // 文件点击回调，未设置时由内部打开文件详情页
    var onFileClickListener: ((ChatMessageBean) -> Unit)? = null

    // 文件下载进度记录
    private val downloadingFiles = mutableMapOf<String, Int>() // 文件URL -> 下载进度

    // 头像长按回调
    var onAvatarLongClickListener: ((ChatMessageBean) -> Unit)? = null
}
