/*
 * Runs one single or group chat. It loads pages of history for a conversation, adds live messages
 * from the WebSocket, reacts to app broadcasts, and sends text, image, burn-after-reading image,
 * video, voice, location, activity and file messages. Text, image, file, voice, location and
 * activity sends go through ensureConversationId, which queues them until a conversation exists.
 * createTempMessage and prepareSend put a sending-state message on screen at once.
 * updateTempMessage later swaps in the server copy by temporary id, and updateMessageStatus marks
 * a send failed. The callback classes in this package receive the activity and read or write its
 * public state fields.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.Manifest
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import android.text.Editable
import android.text.SpannableString
import android.text.Spanned
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.constants.NotificationConstants
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.CreateConversationApi
import com.cybeto.caihonglvxing.http.api.chat.DeleteMessageApi
import com.cybeto.caihonglvxing.http.api.chat.GetGroupDetailApi
import com.cybeto.caihonglvxing.http.api.chat.GetMessageDetailApi
import com.cybeto.caihonglvxing.http.api.chat.GetMessagesApi
import com.cybeto.caihonglvxing.http.api.chat.MarkAllReadApi
import com.cybeto.caihonglvxing.http.api.chat.MarkReadApi
import com.cybeto.caihonglvxing.http.api.chat.RevokeMessageApi
import com.cybeto.caihonglvxing.http.api.chat.SendMessageApi
import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.GroupMemberBean
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ChatBackgroundManager
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.VoicePlayer
import com.cybeto.caihonglvxing.manager.VoiceRecorder
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.common.CameraXCaptureActivity
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.cybeto.caihonglvxing.ui.activity.common.LocationPickerActivity
import com.cybeto.caihonglvxing.ui.activity.common.ReportActivity
import com.cybeto.caihonglvxing.ui.activity.common.VideoSelectActivity
import com.cybeto.caihonglvxing.ui.adapter.chat.ChatAdapter
import com.cybeto.caihonglvxing.ui.widget.ChatInputPanelManager
import com.cybeto.caihonglvxing.ui.widget.EmojiView
import com.cybeto.caihonglvxing.ui.widget.MentionSpan
import com.cybeto.caihonglvxing.ui.widget.MentionTextWatcher
import com.cybeto.caihonglvxing.ui.widget.MorePanelView
import com.cybeto.caihonglvxing.ui.widget.QuoteMessagePreviewView
import com.cybeto.caihonglvxing.ui.widget.RecordingPanelView
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import timber.log.Timber

/**
 * 聊天页（单聊 / 群聊）
 * 消息列表、文字/表情/@成员、图片/阅后即焚/视频/语音/位置/活动/文件消息、引用、撤回、删除、举报。
 */
class ChatActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_CONVERSATION_ID = "conversation_id"
        private const val INTENT_KEY_TARGET_USER_ID = "target_user_id"
        private const val INTENT_KEY_TITLE = "title"
        private const val INTENT_KEY_GROUP_ID = "group_id"

        /**
         * Request codes for results that arrive in onActivityResult and
         * onRequestPermissionsResult; the activity picker's result uses
         * ActivityPickerActivity.REQUEST_CODE instead.
         */
        private const val REQUEST_CODE_LOCATION = 2001
        private const val REQUEST_CODE_DETAIL = 2002
        private const val REQUEST_CODE_MENTION = 2003
        private const val REQUEST_CODE_AUDIO_PERMISSION = 2004

        /**
         * recordTicker stops the recording by itself once the recorder reports this many seconds.
         */
        private const val MAX_RECORD_SECONDS = 60

        /**
         * An empty conversation id counts as none: the conversation is then created with the
         * target user when the page opens. A non-empty groupId makes it a group chat.
         */
        @JvmOverloads
        fun start(
            context: Context,
            conversationId: String?,
            targetUserId: String?,
            title: String?,
            groupId: String? = null
        ) {
            val intent = Intent(context, ChatActivity::class.java)
            intent.putExtra(INTENT_KEY_CONVERSATION_ID, conversationId)
            intent.putExtra(INTENT_KEY_TARGET_USER_ID, targetUserId)
            intent.putExtra(INTENT_KEY_TITLE, title)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            // Starting an activity from a context that is not an Activity, such as the application
            // or a service, needs FLAG_ACTIVITY_NEW_TASK, or startActivity throws.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }

    /** 选中的文件（已复制到本地缓存） */
    class SelectedFileInfo(
        val file: File,
        val name: String,
        val size: Long,
        val mime: String?
    )

    /** 视频封面（本地文件及其尺寸） */
    class VideoCoverResult(
        val file: File,
        val width: Int,
        val height: Int
    )

    // ========== 会话状态（供回调类读写） ==========
    var conversationId: String? = null
    var targetUserId: String? = null
    private var groupId: String? = null
    /**
     * A chat counts as a group chat only when groupId is non-empty. In a group, sends carry no
     * to-user id and the title bar opens the group detail.
     */
    val isGroupChat: Boolean get() = !groupId.isNullOrEmpty()

    /**
     * Set while the create-conversation request is in flight, so that later ensureConversationId
     * calls only queue their actions and do not send a second request.
     */
    var isCreatingConversation = false
    /**
     * Actions waiting for a conversation id, in the order they were queued;
     * ConversationCreateCallback consumes them.
     */
    val pendingConversationActions = mutableListOf<() -> Unit>()

    /**
     * Both are filled from the group detail request. The mention picker is told whether the user
     * is admin or owner, and whether the role is still unknown because groupRoleLoaded is false.
     */
    var isGroupAdminOrOwner = false
    var groupRoleLoaded = false

    /** 历史消息页码，1 为最新一页 */
    var page = 1

    var adapter: ChatAdapter? = null

    // ========== 视图 ==========
    val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_chat_refresh)
    private val rootLayout: View? by lazyFindViewById(R.id.ll_chat_root)
    private val ivBackground: ImageView? by lazyFindViewById(R.id.iv_chat_background)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_chat_list)
    private val quotePreview: QuoteMessagePreviewView? by lazyFindViewById(R.id.quote_preview_view)
    private val ivVoice: ImageView? by lazyFindViewById(R.id.iv_chat_voice)
    private val etInput: EditText? by lazyFindViewById(R.id.et_chat_input)
    private val ivEmoji: ImageView? by lazyFindViewById(R.id.iv_chat_emoji)
    private val ivMore: ImageView? by lazyFindViewById(R.id.iv_chat_more)
    private val tvSend: TextView? by lazyFindViewById(R.id.tv_chat_send)
    private val panelContainer: FrameLayout? by lazyFindViewById(R.id.fl_chat_panel)

    /**
     * Stays null when the root or the panel container view is missing; togglePanel then does
     * nothing.
     */
    private var panelManager: ChatInputPanelManager? = null
    private var emojiView: EmojiView? = null
    private var morePanel: MorePanelView? = null
    private var recordingPanel: RecordingPanelView? = null
    /**
     * The panel whose button was tapped last. It is cleared whenever the keyboard or nothing is in
     * front, so togglePanel can tell a second tap on the same button.
     */
    private var currentPanel: View? = null

    /** 被引用的消息，发送下一条消息时带上 */
    private var quoteMessage: ChatMessageBean? = null

    /** 输入 @ 时的位置，选择成员返回后替换 */
    private var mentionAtPosition = -1

    /**
     * Appended to the current milliseconds in temp ids so that messages created in the same
     * millisecond differ. For example, millis 1000 with seq 7 gives "10007" and the next gives
     * "10008".
     */
    private var tempIdSeq = 0

    // ========== 录音 ==========
    private val voiceRecorder by lazy { VoiceRecorder(this) }
    /**
     * Runs recordTicker on the main thread, where the panel views can be updated.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var isRecording = false
    private var recordedFile: File? = null
    private var recordedSeconds = 0
    /**
     * Polls the recorder once a second, updates the panel and schedules itself again until
     * MAX_RECORD_SECONDS. At that point it calls stopRecording, which also removes any pending
     * tick.
     */
    private val recordTicker = object : Runnable {
        override fun run() {
            val seconds = voiceRecorder.getCurrentDuration()
            recordingPanel?.updateRecordingSeconds(seconds)
            if (seconds >= MAX_RECORD_SECONDS) {
                stopRecording()
            } else {
                mainHandler.postDelayed(this, 1000)
            }
        }
    }

    /**
     * Copying the picked document can be slow, so readSelectedFile runs on the IO dispatcher. Its
     * result, which is null when the copy failed, is handed to HandleFileSelectedAction back on
     * the main thread.
     */
    private val pickFileLauncher = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri != null) {
            lifecycleScope.launch {
                val info = withContext(Dispatchers.IO) { readSelectedFile(uri) }
                HandleFileSelectedAction(info, this@ChatActivity)()
            }
        }
    }

    /**
     * Keeps the adapter's playing marker in step with VoicePlayer. A stop and an error both clear
     * the marker for that URL.
     */
    private val playbackListener = object : VoicePlayer.PlaybackListener {
        override fun onPlaybackStart(url: String) {
            adapter?.setPlayingAudio(url, true)
        }

        override fun onPlaybackStop(url: String) {
            adapter?.setPlayingAudio(url, false)
        }

        override fun onPlaybackError(url: String, error: Throwable) {
            adapter?.setPlayingAudio(url, false)
        }
    }

    private val socketListener = object : WebSocketManager.OnMessageListener {
        override fun onMessageReceived(message: String) {
            handleSocketMessage(message)
        }
    }

    private val chatReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            when (intent.action) {
                NotificationConstants.RECEIVE_WITHDRAW_MESSAGE -> {
                    val messageId = intent.getStringExtra("message_id")
                    // Withdraw broadcasts for other conversations are ignored. A matching message
                    // is fetched again from the server rather than edited locally.
                    if (intent.getStringExtra("conversation_id") == conversationId && !messageId.isNullOrEmpty()) {
                        refreshWithdrawMessage(messageId)
                    }
                }
                NotificationConstants.RECEIVE_FIRE_PICTURE_CHECKED -> {
                    val messageId = intent.getStringExtra("message_id")
                    val list = adapter?.getData() ?: return
                    // An empty or missing message_id matches no item, so such a broadcast changes
                    // nothing.
                    val index = list.indexOfFirst { !messageId.isNullOrEmpty() && it.id == messageId }
                    if (index >= 0) {
                        list[index].destroyed = true
                        adapter?.notifyItemChanged(index)
                    }
                }
                NotificationConstants.CHAT_BUBBLE_CHANGED_NOTIFICATION -> {
                    val bubbleId = intent.getStringExtra(NotificationConstants.EXTRA_BUBBLE_ID)
                    val myId = UserCacheManager.getUserId()
                    // Every message sent by the current user, older ones included, takes the new
                    // bubble id, and then the whole list redraws.
                    adapter?.getData()?.forEach { if (it.from_user_id == myId) it.bubble_id = bubbleId }
                    adapter?.notifyDataSetChanged()
                }
                NotificationConstants.CHAT_BACKGROUND_CHANGED_NOTIFICATION -> loadBackground()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_chat

    override fun initView() {
        // Empty extras become null, so the later isNullOrEmpty checks and ensureConversationId see
        // one meaning of "no id".
        conversationId = getString(INTENT_KEY_CONVERSATION_ID)?.takeIf { it.isNotEmpty() }
        targetUserId = getString(INTENT_KEY_TARGET_USER_ID)?.takeIf { it.isNotEmpty() }
        groupId = getString(INTENT_KEY_GROUP_ID)?.takeIf { it.isNotEmpty() }
        setTitle(getString(INTENT_KEY_TITLE) ?: "")
        acquireTitleBar()?.setRightIcon(ContextCompat.getDrawable(this, R.drawable.more_ic))

        initMessageList()
        initInputBar()
        initPanels()
        loadBackground()

        val filter = IntentFilter().apply {
            addAction(NotificationConstants.RECEIVE_WITHDRAW_MESSAGE)
            addAction(NotificationConstants.RECEIVE_FIRE_PICTURE_CHECKED)
            addAction(NotificationConstants.CHAT_BUBBLE_CHANGED_NOTIFICATION)
            addAction(NotificationConstants.CHAT_BACKGROUND_CHANGED_NOTIFICATION)
        }
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(chatReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(chatReceiver, filter)
        }
        // Both listeners and the receiver are removed again in onDestroy.
        WebSocketManager.instance.addMessageListener(socketListener)
        VoicePlayer.addPlaybackListener(playbackListener)
    }

    override fun initData() {
        // A group chat loads the group detail to learn the user's role. A single chat loads the
        // other user, which is used to refresh the title.
        if (isGroupChat) {
            EasyHttp.get(this)
                .api(GetGroupDetailApi().setGroupId(groupId))
                .request(GroupRoleCallback(this))
        } else {
            targetUserId?.let { userId ->
                EasyHttp.get(this)
                    .api(GetUserApi().setUserId(userId))
                    .request(ChatTitleRefreshCallback(this))
            }
        }
        // Without a conversation id (opened from a profile) the conversation is created first,
        // so earlier messages with this user are shown too.
        if (conversationId.isNullOrEmpty() && !isGroupChat && !targetUserId.isNullOrEmpty()) {
            ensureConversationId { loadMessages() }
        } else {
            loadMessages()
        }
    }

    // ========== 初始化 ==========

    private fun initMessageList() {
        val chatAdapter = ChatAdapter(this)
        chatAdapter.onMessageMenuListener = object : ChatAdapter.OnMessageMenuListener {
            override fun onCopyMessage(message: ChatMessageBean) {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                clipboard.setPrimaryClip(ClipData.newPlainText("message", message.content ?: ""))
                toast("已复制")
            }

            override fun onReportMessage(message: ChatMessageBean) {
                ReportActivity.startChat(this@ChatActivity, message.id, conversationId, message.from_user_id)
            }

            override fun onDeleteMessage(message: ChatMessageBean) {
                deleteMessage(message)
            }

            override fun onWithdrawMessage(message: ChatMessageBean) {
                withdrawMessage(message)
            }

            override fun onQuoteMessage(message: ChatMessageBean) {
                setQuoteMessage(message)
            }
        }
        chatAdapter.onAvatarClickListener = { userId ->
            if (userId.isNotEmpty()) {
                OtherProfileActivity.start(this, userId)
            }
        }
        chatAdapter.onAvatarLongClickListener = { message ->
            // Long-pressing a member's avatar in a group mentions that member.
            val userId = message.from_user_id
            if (isGroupChat && !userId.isNullOrEmpty() && userId != UserCacheManager.getUserId()) {
                // Only another member's avatar in a group reacts. The group nickname is preferred,
                // then the username, then an empty name.
                val name = message.group_nickname?.takeIf { it.isNotEmpty() } ?: message.username ?: ""
                // The mention is inserted at the cursor as a member (isAll false) without opening
                // the member picker.
                etInput?.let { insertMention(it.selectionStart.coerceAtLeast(0), name, userId, false) }
            }
        }
        adapter = chatAdapter

        recyclerView?.layoutManager = LinearLayoutManager(this)
        recyclerView?.adapter = chatAdapter
        // A touch on the list closes the keyboard or panel. Returning false lets the RecyclerView
        // still scroll with the same touch.
        recyclerView?.setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                panelManager?.hideAll()
                currentPanel = null
            }
            false
        }

        // Pulling down loads the next older page; MessagesCallback puts it above the list.
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener {
            // page counts upward into older history; loadMessages sends the incremented value.
            page++
            loadMessages()
        }
    }

    private fun initInputBar() {
        etInput?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The send button shows only for non-blank text, and the more button takes its place
            // otherwise.
            override fun afterTextChanged(s: Editable?) {
                val hasText = !s.isNullOrBlank()
                tvSend?.visibility = if (hasText) View.VISIBLE else View.GONE
                ivMore?.visibility = if (hasText) View.GONE else View.VISIBLE
            }
        })
        if (isGroupChat) {
            // The @ watcher exists only in group chats. initView reads groupId before calling
            // initInputBar, which this check depends on. The position of the typed @ is stored so
            // replaceMentionAt can remove that @ when the picker returns.
            etInput?.let { editText ->
                editText.addTextChangedListener(MentionTextWatcher(editText) { atPosition ->
                    mentionAtPosition = atPosition
                    @Suppress("DEPRECATION")
                    startActivityForResult(
                        SelectMentionMemberActivity.start(this, groupId, isGroupAdminOrOwner, !groupRoleLoaded),
                        REQUEST_CODE_MENTION
                    )
                })
            }
        }
        // Tapping the input brings the keyboard forward, so no panel is current any more.
        etInput?.setOnClickListener { currentPanel = null }
        tvSend?.setOnClickListener { sendTextMessage() }
        ivVoice?.setOnClickListener { togglePanel(recordingPanel) }
        ivEmoji?.setOnClickListener { togglePanel(emojiView) }
        ivMore?.setOnClickListener { togglePanel(morePanel) }
        quotePreview?.setOnCloseClickListener { setQuoteMessage(null) }
        quotePreview?.visibility = View.GONE
    }

    private fun initPanels() {
        val root = rootLayout ?: return
        val container = panelContainer ?: return
        panelManager = ChatInputPanelManager(this, root, container)

        emojiView = EmojiView(this).apply {
            onEmojiClickListener = { emoji ->
                etInput?.let { editText ->
                    val start = editText.selectionStart.coerceAtLeast(0)
                    // A selection start of -1 (no cursor) becomes 0, so the emoji goes at the
                    // front.
                    editText.text.insert(start, emoji)
                }
            }
            // A key down and key up pair is dispatched so the EditText handles it like a backspace
            // from the keyboard.
            onDeleteClickListener = {
                etInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
                etInput?.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            }
            onSendClickListener = { sendTextMessage() }
        }

        morePanel = MorePanelView(this).apply {
            // The activity entry is appended after the defaults, so it is last in the list passed
            // to setFunctions.
            val functions = MorePanelView.getDefaultFunctions(this@ChatActivity, isGroupChat).toMutableList()
            functions.add(
                MorePanelView.MoreFunctionItem(MorePanelView.FUNCTION_ACTIVITY, "活动", R.drawable.chat_more_activity)
            )
            setFunctions(functions)
            setOnItemClickListener { item -> onMoreFunctionClick(item.id) }
        }

        recordingPanel = RecordingPanelView(this).apply {
            // The same button starts or stops recording depending on isRecording.
            setOnRecordClickListener {
                if (isRecording) stopRecording() else startRecording()
            }
            setOnPlayClickListener {
                recordedFile?.let { VoicePlayer.play(it.absolutePath) }
            }
            // Whether or not anything was sent, the kept recording is forgotten and the panel
            // returns to idle. A file that no longer exists is skipped without a message.
            setOnSendClickListener {
                val file = recordedFile
                if (file != null && file.exists()) {
                    sendAudioMessage(file, recordedSeconds)
                }
                recordedFile = null
                recordedSeconds = 0
                setIdleState()
            }
        }
    }

    /**
     * Tapping the button of the panel already shown goes back to the keyboard; otherwise that
     * panel is shown (replacing the keyboard or another panel).
     */
    private fun togglePanel(panel: View?) {
        val manager = panelManager ?: return
        val input = etInput ?: return
        panel ?: return
        // The panel must also be visible, so a stale currentPanel does not turn a tap into a
        // switch back to the keyboard.
        if (manager.isPanelVisible() && currentPanel === panel) {
            currentPanel = null
            manager.showKeyboard(input)
        } else {
            currentPanel = panel
            // The list scrolls to the last message once the panel is shown.
            manager.showPanel(panel) { scrollToBottom() }
        }
    }

    private fun onMoreFunctionClick(functionId: Int) {
        when (functionId) {
            MorePanelView.FUNCTION_ALBUM -> selectImages(false)
            MorePanelView.FUNCTION_FIRE_IMAGE -> selectImages(true)
            MorePanelView.FUNCTION_CAMERA -> {
                // A capture arrives as one file plus an isVideo flag. The send runs in
                // lifecycleScope, so it is cancelled if the activity is destroyed.
                CameraXCaptureActivity.start(this, object : CameraXCaptureActivity.OnCaptureListener {
                    override fun onCaptured(file: File, isVideo: Boolean) {
                        lifecycleScope.launch {
                            if (isVideo) {
                                VideoSendAction(this@ChatActivity, file)()
                            } else {
                                ImageSendAction(this@ChatActivity, file, false)()
                            }
                        }
                    }

                    override fun onError(details: String) {
                        toast(details)
                    }
                })
            }
            MorePanelView.FUNCTION_VIDEO -> {
                VideoSelectActivity.start(this, object : VideoSelectActivity.OnVideoSelectListener {
                    override fun onSelected(data: List<String>) {
                        // Only the first selected video is used. A path that is not an existing
                        // file goes to resolvePathAndSendVideoFallback.
                        val path = data.firstOrNull() ?: return
                        lifecycleScope.launch {
                            val file = File(path)
                            if (file.exists()) {
                                VideoSendAction(this@ChatActivity, file)()
                            } else {
                                resolvePathAndSendVideoFallback()
                            }
                        }
                    }
                })
            }
            MorePanelView.FUNCTION_FILE -> pickFileLauncher.launch(arrayOf("*/*"))
            MorePanelView.FUNCTION_LOCATION -> LocationPickerActivity.start(this, REQUEST_CODE_LOCATION, true)
            MorePanelView.FUNCTION_ACTIVITY -> ActivityPickerActivity.start(this)
        }
    }

    private fun selectImages(isFireImage: Boolean) {
        // Burn-after-reading images allow one selection, and normal images allow nine.
        ImageSelectActivity.start(this, if (isFireImage) 1 else 9, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: List<String>) {
                lifecycleScope.launch {
                    // Images are sent one at a time in selection order. A missing file triggers
                    // the load-failure action, and the remaining images are still sent.
                    data.forEach { path ->
                        val file = File(path)
                        if (file.exists()) {
                            ImageSendAction(this@ChatActivity, file, isFireImage)()
                        } else {
                            ImageLoadFailureAction()()
                        }
                    }
                }
            }
        })
    }

    override fun onRightClick(titleBar: TitleBar) {
        if (isGroupChat) {
            GroupDetailActivity.start(this, groupId, conversationId, REQUEST_CODE_DETAIL)
        } else {
            ChatDetailActivity.start(this, targetUserId, conversationId, REQUEST_CODE_DETAIL)
        }
    }

    /**
     * When a panel is open, back only closes it; a second back leaves the screen.
     */
    override fun onBackPressed() {
        if (panelManager?.isPanelVisible() == true) {
            currentPanel = null
            panelManager?.hidePanel()
            return
        }
        super.onBackPressed()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and results without data are ignored for every request code.
        if (resultCode != RESULT_OK || data == null) return
        when (requestCode) {
            REQUEST_CODE_LOCATION -> {
                // Missing coordinates default to 0.0 and reach the message and request unchanged.
                sendLocationMessage(
                    data.getStringExtra(LocationPickerActivity.EXTRA_LOCATION_NAME),
                    data.getStringExtra(LocationPickerActivity.EXTRA_LOCATION_ADDRESS),
                    data.getDoubleExtra(LocationPickerActivity.EXTRA_LATITUDE, 0.0),
                    data.getDoubleExtra(LocationPickerActivity.EXTRA_LONGITUDE, 0.0),
                    data.getStringExtra(LocationPickerActivity.EXTRA_IMAGE_URL)
                )
            }
            ActivityPickerActivity.REQUEST_CODE -> {
                // An activity result without an id sends nothing.
                val activityId = data.getStringExtra(ActivityPickerActivity.EXTRA_ACTIVITY_ID) ?: return
                sendActivityMessage(
                    activityId,
                    data.getStringExtra(ActivityPickerActivity.EXTRA_ACTIVITY_TITLE),
                    data.getStringExtra(ActivityPickerActivity.EXTRA_ACTIVITY_COVER_URL)
                )
            }
            REQUEST_CODE_DETAIL -> {
                // A deleted conversation closes the chat, while cleared messages only empty the
                // local list.
                if (data.getBooleanExtra(ChatDetailActivity.EXTRA_CONVERSATION_DELETED, false)) {
                    finish()
                } else if (data.getBooleanExtra(ChatDetailActivity.EXTRA_MESSAGES_CLEARED, false)) {
                    adapter?.clearData()
                }
            }
            REQUEST_CODE_MENTION -> {
                if (data.getBooleanExtra(SelectMentionMemberActivity.EXTRA_IS_ALL, false)) {
                    // "所有人" is sent with user id "0" and isAll true. sendTextMessage later turns
                    // an isAll span into mention id 0.
                    replaceMentionAt(listOf(Triple("0", "所有人", true)))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val members = data.getSerializableExtra(SelectMentionMemberActivity.EXTRA_MEMBERS)
                        as? ArrayList<GroupMemberBean> ?: return
                    // Members without a user_id are left out. The rest keep the order of the
                    // returned list.
                    replaceMentionAt(members.mapNotNull { member ->
                        member.user_id?.let { Triple(it, member.displayName, false) }
                    })
                }
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only a grant of the record-audio request restarts recording. A refusal leaves the panel
        // as it was, with no message.
        if (requestCode == REQUEST_CODE_AUDIO_PERMISSION &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            startRecording()
        }
    }

    override fun onDestroy() {
        // An unfinished recording is cancelled and its ticker removed. Playback is stopped because
        // VoicePlayer is used statically and would otherwise keep playing after this screen
        // closes.
        if (isRecording) {
            mainHandler.removeCallbacks(recordTicker)
            voiceRecorder.cancelRecording()
        }
        VoicePlayer.removePlaybackListener(playbackListener)
        VoicePlayer.stop()
        WebSocketManager.instance.removeMessageListener(socketListener)
        unregisterReceiver(chatReceiver)
        super.onDestroy()
    }

    // ========== 会话与消息列表 ==========

    /**
     * Runs the action at once when the conversation id is known. Otherwise the action is queued
     * and the conversation with the target user is created; ConversationCreateCallback then runs
     * or drops the queue.
     */
    fun ensureConversationId(action: () -> Unit) {
        if (!conversationId.isNullOrEmpty()) {
            action()
            return
        }
        // The action is queued before the in-flight check, so actions from several quick sends all
        // wait for the same single request.
        pendingConversationActions.add(action)
        if (isCreatingConversation) return
        val userId = targetUserId
        // With neither a conversation id nor a target user there is nothing to create. The whole
        // queue, including this action, is dropped.
        if (userId.isNullOrEmpty()) {
            pendingConversationActions.clear()
            toast("创建会话失败")
            return
        }
        // Only the first caller reaches here and sends the request; the flag stays set until the
        // callback handles the reply.
        isCreatingConversation = true
        EasyHttp.post(this)
            .api(CreateConversationApi().setToUserId(userId).build())
            .request(ConversationCreateCallback(this))
    }

    private fun loadMessages() {
        val id = conversationId
        // Without an id the refresh spinner is still ended, so a pull-down does not hang.
        if (id.isNullOrEmpty()) {
            refreshLayout?.finishRefresh()
            return
        }
        EasyHttp.get(this)
            .api(GetMessagesApi().setConversationId(id).setPage(page))
            .request(MessagesCallback(this))
        // Only the newest page marks the whole conversation as read; older pages are only history.
        if (page == 1) {
            EasyHttp.post(this)
                .api(MarkAllReadApi().setConversationId(id).build())
                .request(MarkAllReadCallback(this))
        }
    }

    fun scrollToBottom() {
        val count = adapter?.itemCount ?: 0
        if (count > 0) {
            // Posting lets the adapter change be laid out before the list scrolls to the last
            // item.
            recyclerView?.post { recyclerView?.scrollToPosition(count - 1) }
        }
    }

    /**
     * Matches by server id when both have one, otherwise by temporary id; -1 when absent.
     */
    fun findMessageIndex(message: ChatMessageBean): Int {
        val list = adapter?.getData() ?: return -1
        // Either match is enough. So a server copy that carries both ids still finds a listed temp
        // item that has only the temporary id.
        return list.indexOfFirst { item ->
            (!message.id.isNullOrEmpty() && item.id == message.id) ||
                (!message.message_temporary_id.isNullOrEmpty() &&
                    item.message_temporary_id == message.message_temporary_id)
        }
    }

    /** 用服务器返回的消息替换本地临时消息 */
    fun updateTempMessage(tempMessage: ChatMessageBean, serverMessage: ChatMessageBean) {
        val list = adapter?.getData() ?: return
        // The match uses the temporary id only, because the temp item has no server id yet.
        val index = list.indexOfFirst { it.message_temporary_id == tempMessage.message_temporary_id }
        if (index < 0) return
        // The server copy is marked sent and takes over the temporary id and quote when it lacks
        // them, so later lookups by temporary id and the quote display still work.
        serverMessage.status = ChatMessageBean.STATUS_SENT
        if (serverMessage.message_temporary_id.isNullOrEmpty()) {
            serverMessage.message_temporary_id = tempMessage.message_temporary_id
        }
        if (serverMessage.quote_message == null) {
            serverMessage.quote_message = tempMessage.quote_message
        }
        adapter?.setItem(index, serverMessage)
    }

    /** 按临时 id 更新消息状态（0 发送中，1 成功，2 失败） */
    fun updateMessageStatus(tempId: String?, status: Int) {
        // Messages without a temporary id, such as those loaded from history, are never changed
        // here.
        if (tempId.isNullOrEmpty()) return
        val list = adapter?.getData() ?: return
        val index = list.indexOfFirst { it.message_temporary_id == tempId }
        if (index < 0) return
        list[index].status = status
        adapter?.notifyItemChanged(index)
    }

    /** 重新读取一条消息，显示为撤回状态 */
    fun refreshWithdrawMessage(messageId: String) {
        EasyHttp.get(this)
            .api(GetMessageDetailApi().setMessageId(messageId))
            .request(WithdrawRefreshCallback(this))
    }

    private fun deleteMessage(message: ChatMessageBean) {
        // With no server id, the server is not asked.
        if (message.id.isNullOrEmpty()) {
            // Never reached the server (still sending or failed): removed locally only.
            adapter?.removeItem(message)
            return
        }
        EasyHttp.post(this)
            .api(DeleteMessageApi().setMessageId(message.id).build())
            .request(DeleteMessageCallback(this, message))
    }

    private fun withdrawMessage(message: ChatMessageBean) {
        val messageId = message.id
        // With no server id there is nothing to revoke. The message's current list index is passed
        // on to the callback together with its id.
        if (messageId.isNullOrEmpty()) return
        EasyHttp.post(this)
            .api(RevokeMessageApi().setMessageId(messageId).build())
            .request(WithdrawMessageCallback(this, messageId, findMessageIndex(message)))
    }

    private fun handleSocketMessage(text: String) {
        // Frames that are not JSON are dropped without logging.
        val json = try {
            JSONObject(text)
        } catch (e: Exception) {
            return
        }
        // Other socket event types are not meant for this screen.
        if (json.optString("type") != "chat_message") return
        val data = json.optJSONObject("data") ?: return
        val message: ChatMessageBean = try {
            GsonFactory.getSingletonGson().fromJson(data.toString(), ChatMessageBean::class.java)
        } catch (e: Exception) {
            Timber.w(e, "ChatActivity 消息解析失败")
            null
        } ?: return
        val id = conversationId
        // Only messages of the open conversation are shown. While no conversation id exists yet,
        // every incoming message is ignored.
        if (id.isNullOrEmpty() || message.conversation_id != id) return
        // Own messages are already in the list through the send reply.
        if (message.from_user_id == UserCacheManager.getUserId()) return
        // A message already in the list, by server or temporary id, is not added twice.
        if (findMessageIndex(message) >= 0) return
        adapter?.addItem(message)
        scrollToBottom()
        // Each incoming message shown here is marked read at once, with one request per message; a
        // message without an id is not marked.
        message.id?.let { messageId ->
            EasyHttp.post(this)
                .api(MarkReadApi().setConversationId(id).setMessageIds(listOf(messageId)).build())
                .request(MarkReadCallback(this))
        }
    }

    private fun loadBackground() {
        lifecycleScope.launch {
            // The background is read off the main thread, and the image is set back on the main
            // thread; a null bitmap leaves the view without an image.
            val bitmap = withContext(Dispatchers.IO) { ChatBackgroundManager.getBackground(this@ChatActivity) }
            ivBackground?.setImageBitmap(bitmap)
        }
    }

    // ========== 引用与 @ ==========

    private fun setQuoteMessage(message: ChatMessageBean?) {
        quoteMessage = message
        quotePreview?.setMessage(message)
        quotePreview?.visibility = if (message != null) View.VISIBLE else View.GONE
        // Choosing a quote opens the keyboard; clearing the quote does not.
        if (message != null) {
            etInput?.let { panelManager?.showKeyboard(it) }
        }
    }

    /** Replaces the typed '@' by the chosen mentions (userId, name, isAll). */
    private fun replaceMentionAt(targets: List<Triple<String, String, Boolean>>) {
        val editText = etInput ?: return
        val text = editText.text
        var position = mentionAtPosition
        // If the remembered position still holds '@', that '@' is removed and the mentions go
        // there; otherwise they go at the cursor. For example, "hi @" with position 3 and members
        // A and B: the '@' is deleted, "@A " is inserted at 3, and "@B " is inserted at 6.
        if (position in 0 until text.length && text[position] == '@') {
            text.delete(position, position + 1)
        } else {
            position = editText.selectionStart.coerceAtLeast(0)
        }
        targets.forEach { (userId, name, isAll) ->
            position += insertMention(position, name, userId, isAll)
        }
        mentionAtPosition = -1
    }

    private fun insertMention(position: Int, name: String, userId: String, isAll: Boolean): Int {
        val editText = etInput ?: return 0
        val mention = "@$name"
        val spannable = SpannableString("$mention ")
        spannable.setSpan(MentionSpan(userId, isAll), 0, mention.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // The position is clamped to the current text, because the text may have changed since the
        // '@' was recorded.
        val insertAt = position.coerceIn(0, editText.text.length)
        editText.text.insert(insertAt, spannable)
        editText.setSelection(insertAt + spannable.length)
        return spannable.length
    }

    // ========== 发送 ==========

    private fun createTempMessage(type: Int, content: String?): ChatMessageBean {
        val quote = quoteMessage
        // The temp id is the current milliseconds followed by tempIdSeq. created_at is the local
        // time in the same text format as the other timestamps.
        val message = ChatMessageBean(
            message_temporary_id = "${System.currentTimeMillis()}${tempIdSeq++}",
            conversation_id = conversationId,
            content = content,
            from_user_id = UserCacheManager.getUserId(),
            username = UserCacheManager.getUserName(),
            avatar = UserCacheManager.getUserAvatar(),
            to_user_id = if (isGroupChat) null else targetUserId,
            bubble_id = UserCacheManager.getUserBubbleId(),
            created_at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(Date()),
            type = type,
            status = ChatMessageBean.STATUS_SENDING,
            chat_type = if (isGroupChat) 1 else 0,
            quote_message_id = quote?.id,
            quote_message = quote
        )
        // A quote goes with exactly one message, because it is cleared as soon as a temp message
        // takes it.
        setQuoteMessage(null)
        return message
    }

    /** Shows the temp message and returns a send request filled with the common fields. */
    private fun prepareSend(message: ChatMessageBean): SendMessageApi {
        // The temp message is on screen before any upload or request, so the user sees it in the
        // sending state at once.
        adapter?.addItem(message)
        scrollToBottom()
        // User ids are sent as numbers; toIntOrNull turns a non-numeric id into null. The quote id
        // is left out when it is empty.
        return SendMessageApi()
            .setConversationId(conversationId)
            .setGroupId(groupId)
            .setToUserId(if (isGroupChat) null else targetUserId?.toIntOrNull())
            .setFromUserId(UserCacheManager.getUserId().toIntOrNull())
            .setType(message.type)
            .setContent(message.content)
            .setQuoteMessageId(message.quote_message_id?.takeIf { it.isNotEmpty() })
    }

    private fun sendTextMessage() {
        val editText = etInput ?: return
        val text = editText.text
        val content = text.toString().trim()
        if (content.isEmpty()) return
        // Mention spans are read before the text is cleared. Spans for everyone become 0, and
        // repeated mentions of one member collapse into a single id.
        val mentionIds = text.getSpans(0, text.length, MentionSpan::class.java)
            .mapNotNull { if (it.isAll) 0 else it.userId.toIntOrNull() }
            .distinct()
        // The input is cleared at once, even when the send still has to wait for a conversation to
        // be created.
        editText.setText("")
        ensureConversationId {
            val temp = createTempMessage(ChatMessageBean.TYPE_TEXT, content)
            // An empty mention list is stored and sent as null.
            temp.mention_user_list = mentionIds.ifEmpty { null }
            EasyHttp.post(this)
                .api(prepareSend(temp).setMentionUserList(temp.mention_user_list).build())
                .request(SendTextMessageCallback(this, temp))
        }
    }

    /** 上传图片（或阅后即焚图片）并发送 */
    suspend fun uploadImageAndSend(path: String, isFireImage: Boolean) {
        val file = File(path)
        // Only the bounds are decoded, so the size is read without loading the pixels. An
        // unreadable image gives a non-positive outWidth and is reported as a load failure.
        val options = withContext(Dispatchers.IO) {
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
                BitmapFactory.decodeFile(path, this)
            }
        }
        if (!file.exists() || options.outWidth <= 0) {
            ImageLoadFailureAction()()
            return
        }
        val width = options.outWidth
        val height = options.outHeight
        ensureConversationId {
            val type = if (isFireImage) ChatMessageBean.TYPE_FIRE_IMAGE else ChatMessageBean.TYPE_IMAGE
            val temp = createTempMessage(type, if (isFireImage) "[闪照]" else "[图片]").apply {
                image_url = path
                this.width = width
                this.height = height
            }
            // The request is prepared and the temp message shown before the upload; the image URL
            // and size are added only after the upload succeeds.
            val api = prepareSend(temp)
            QiniuUploadManager.uploadImage(
                context = this,
                file = file,
                folderName = "chat",
                successListener = { url ->
                    EasyHttp.post(this)
                        .api(api.setImageUrl(url).setWidth(width).setHeight(height).build())
                        .request(SendImageMessageCallback(this, temp, url))
                },
                failureListener = { error ->
                    Timber.e(error, "图片上传失败")
                    updateMessageStatus(temp.message_temporary_id, ChatMessageBean.STATUS_FAILED)
                }
            )
        }
    }

    /** 生成封面后上传视频并发送（见 sendVideoWithCover） */
    suspend fun uploadVideoAndSend(path: String) {
        val cover = withContext(Dispatchers.IO) { createVideoCover(path) }
        // The quote is taken and cleared here, and then handed to sendVideoWithCover, with an
        // empty id when there is no quote.
        val quote = quoteMessage
        setQuoteMessage(null)
        sendVideoWithCover(cover, path, quote?.id ?: "", quote)
    }

    /** 视频与封面都已上传后发送视频消息 */
    fun sendVideoMessage(videoUrl: String, coverUrl: String, tempMessage: ChatMessageBean) {
        // This builds the request itself rather than through prepareSend. The cover URL goes out
        // as the image URL, and the width and height come from the temp message.
        val api = SendMessageApi()
            .setConversationId(conversationId)
            .setGroupId(groupId)
            .setToUserId(if (isGroupChat) null else targetUserId?.toIntOrNull())
            .setFromUserId(UserCacheManager.getUserId().toIntOrNull())
            .setType(ChatMessageBean.TYPE_VIDEO)
            .setContent(tempMessage.content)
            .setQuoteMessageId(tempMessage.quote_message_id?.takeIf { it.isNotEmpty() })
            .setVideoUrl(videoUrl)
            .setImageUrl(coverUrl)
            .setWidth(tempMessage.width)
            .setHeight(tempMessage.height)
        EasyHttp.post(this)
            .api(api.build())
            .request(SendVideoMessageCallback(this, tempMessage, videoUrl, coverUrl))
    }

    /**
     * Takes the frame at time 0 and writes it to the cache as a JPEG at quality 85. The size is
     * recorded before the bitmap is recycled. Any failure returns null, and the retriever is
     * released in every case.
     */
    private fun createVideoCover(path: String): VideoCoverResult? {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(path)
            val bitmap = retriever.getFrameAtTime(0) ?: return null
            val file = File(cacheDir, "video_cover_${System.currentTimeMillis()}.jpg")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            val result = VideoCoverResult(file, bitmap.width, bitmap.height)
            bitmap.recycle()
            result
        } catch (e: Exception) {
            Timber.e(e, "生成视频封面失败")
            null
        } finally {
            retriever.release()
        }
    }

    /** 上传文件并发送 */
    fun uploadFileAndSend(fileInfo: SelectedFileInfo) {
        ensureConversationId {
            // The name, size and MIME type travel as a JSON extra_info string; a null MIME type
            // becomes an empty string.
            val extraInfo = JSONObject()
                .put("file_name", fileInfo.name)
                .put("size", fileInfo.size)
                .put("mime_type", fileInfo.mime ?: "")
                .toString()
            val temp = createTempMessage(ChatMessageBean.TYPE_FILE, fileInfo.name).apply {
                file_name = fileInfo.name
                file_size = fileInfo.size
                file_mime = fileInfo.mime
                // The extension is the text after the last dot, or empty when there is no dot; for
                // example, "report.final.pdf" gives "pdf".
                file_ext = fileInfo.name.substringAfterLast('.', "")
                file_local_path = fileInfo.file.absolutePath
                extra_info = extraInfo
            }
            val api = prepareSend(temp).setExtraInfo(extraInfo)
            QiniuUploadManager.uploadFile(
                this,
                fileInfo.file,
                successListener = { url ->
                    EasyHttp.post(this)
                        .api(api.setFileUrl(url).build())
                        .request(SendFileMessageCallback(this, temp, url))
                },
                failureListener = { error ->
                    Timber.e(error, "文件上传失败")
                    updateMessageStatus(temp.message_temporary_id, ChatMessageBean.STATUS_FAILED)
                }
            )
        }
    }

    private fun readSelectedFile(uri: Uri): SelectedFileInfo? {
        var name: String? = null
        // Reading the display name is best effort. When the query fails or finds no row, the
        // copied file's own name is used.
        try {
            contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) name = cursor.getString(0)
            }
        } catch (e: Exception) {
            Timber.w(e, "读取文件名失败")
        }
        // When the copy fails, null is returned; the reported size is that of the local copy.
        val file = AppUtils.uriToFile(this, uri) ?: return null
        return SelectedFileInfo(file, name ?: file.name, file.length(), contentResolver.getType(uri))
    }

    private fun sendAudioMessage(file: File, seconds: Int) {
        ensureConversationId {
            val temp = createTempMessage(ChatMessageBean.TYPE_AUDIO, "[语音]").apply {
                audio_local_file_path = file.absolutePath
                audio_seconds = seconds
            }
            // The duration goes into the request before the upload, and only the URL is added
            // after it succeeds.
            val api = prepareSend(temp).setAudioSeconds(seconds)
            QiniuUploadManager.uploadAudio(
                context = this,
                file = file,
                folderName = "chat",
                successListener = { url ->
                    EasyHttp.post(this)
                        .api(api.setAudioUrl(url).build())
                        .request(SendAudioMessageCallback(this, temp, url))
                },
                failureListener = { error ->
                    Timber.e(error, "语音上传失败")
                    updateMessageStatus(temp.message_temporary_id, ChatMessageBean.STATUS_FAILED)
                }
            )
        }
    }

    private fun sendLocationMessage(name: String?, address: String?, latitude: Double, longitude: Double, imageUrl: String?) {
        ensureConversationId {
            val temp = createTempMessage(ChatMessageBean.TYPE_LOCATION, "[位置]").apply {
                location_name = name
                location_address = address
                this.latitude = latitude
                this.longitude = longitude
                image_url = imageUrl
            }
            // setLocation takes longitude before latitude, which is the reverse of this method's
            // parameters.
            EasyHttp.post(this)
                .api(prepareSend(temp).setLocation(longitude, latitude, name, address).setImageUrl(imageUrl).build())
                .request(SendLocationMessageCallback(this, temp))
        }
    }

    private fun sendActivityMessage(activityId: String, title: String?, coverUrl: String?) {
        ensureConversationId {
            // The activity card travels as JSON extra_info, with empty strings for a missing title
            // or cover.
            val extraInfo = JSONObject()
                .put("id", activityId)
                .put("title", title ?: "")
                .put("cover_url", coverUrl ?: "")
                .toString()
            val temp = createTempMessage(ChatMessageBean.TYPE_ACTIVITY, "[活动]").apply {
                extra_info = extraInfo
                image_url = coverUrl
            }
            EasyHttp.post(this)
                .api(prepareSend(temp).setExtraInfo(extraInfo).setImageUrl(coverUrl).build())
                .request(SendActivityMessageCallback(this, temp))
        }
    }

    // ========== 录音 ==========

    private fun startRecording() {
        // Without the permission, recording asks for it and returns. After a grant,
        // onRequestPermissionsResult calls this method again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_CODE_AUDIO_PERMISSION)
            return
        }
        // Playback is stopped and any earlier unsent recording is deleted before a new recording
        // starts.
        VoicePlayer.stop()
        recordedFile?.delete()
        recordedFile = null
        // A null from the recorder means it could not start, so no state changes.
        if (voiceRecorder.startRecording() == null) {
            toast("录音失败")
            return
        }
        isRecording = true
        recordingPanel?.setRecordingState(true)
        // The first tick comes after one second.
        mainHandler.postDelayed(recordTicker, 1000)
    }

    private fun stopRecording() {
        // The guard lets both the ticker, at the limit, and a tap call this without stopping
        // twice.
        if (!isRecording) return
        isRecording = false
        mainHandler.removeCallbacks(recordTicker)
        val seconds = voiceRecorder.stopRecording()
        val file = voiceRecorder.getAudioFile()
        // Anything under one second, or a missing file, counts as too short and the file is
        // deleted. For example, stopping at 0 seconds shows the toast and returns the panel to
        // idle.
        if (seconds < 1 || file == null || !file.exists()) {
            file?.delete()
            toast("录音时间太短")
            recordingPanel?.setIdleState()
            return
        }
        // The recording is kept so it can be played back or sent from the panel.
        recordedFile = file
        recordedSeconds = seconds
        recordingPanel?.setRecordedState(seconds)
    }
}
