/*
 * Keeps one WebSocket to the server open while the app is in the foreground and a user is logged
 * in, and closes it on background or logout. Connection flags, heartbeat pings and reconnect
 * timers all go through a single main-thread Handler. Socket callbacks post onto that Handler
 * before they touch the shared fields. Incoming frames go to the registered message listeners and
 * are then parsed as JSON to send app broadcasts, show a top banner and play a sound. init must
 * run first, because it registers the lifecycle observer, creates the client and registers the
 * login receiver.
 */
package com.cybeto.caihonglvxing.manager

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.cybeto.caihonglvxing.other.AppConfig

import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.popup.MessageTopTipPopup
import com.hjq.core.manager.ActivityManager
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.enums.PopupAnimation
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString
import org.json.JSONObject
import timber.log.Timber

/**
 * WebSocket 连接管理器
 * 功能：
 * 1. 监听应用前后台切换，自动连接/断开WebSocket
 * 2. 简化的心跳机制
 */
class WebSocketManager private constructor() : DefaultLifecycleObserver {

    companion object {
        private const val TAG = "WebSocketManager"

        /**
         * SYNCHRONIZED lazy makes concurrent first accesses share one instance; with the private
         * constructor, this is the only way to get one.
         */
        val instance: WebSocketManager by lazy(LazyThreadSafetyMode.SYNCHRONIZED) {
            WebSocketManager()
        }
        /**
         * Renamed for the JVM because the `instance` property already produces a getter named
         * getInstance(), which would clash with this function.
         */
        @JvmName("getInstanceCompat") fun getInstance(): WebSocketManager = instance
    }

    // WebSocket 相关
    private var webSocket: WebSocket? = null
    /**
     * Null until init runs; connect also creates a client if it is still null.
     */
    private var client: OkHttpClient? = null
    private var application: Application? = null

    // 消息弹窗
    private var messageTipPopup: MessageTopTipPopup? = null

    // 连接状态
    private var isConnected = false
    /**
     * Blocks a second connect between newWebSocket and that socket's onOpen or failure callback.
     */
    private var isConnecting = false
    /**
     * Set by disconnect so a drop does not schedule a reconnect; connect clears it again.
     */
    private var isManualDisconnect = false

    // 重连相关
    private var reconnectCount = 0
    /**
     * With these values, attempts 1 to 5 wait 3s, 6s, 12s, 24s and then 30s, because 48s is
     * capped.
     */
    private val MAX_RECONNECT_COUNT = 5
    private val INITIAL_RECONNECT_INTERVAL = 3000L  // 初始重连间隔 3秒
    private val MAX_RECONNECT_INTERVAL = 30000L     // 最大重连间隔 30秒
    /**
     * Kept so stopReconnect can cancel an attempt that is still pending.
     */
    private var reconnectRunnable: Runnable? = null

    // 心跳相关
    private val HEARTBEAT_INTERVAL = 8000L  // 心跳间隔 8秒
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Reposts itself every 8s until stopHeartbeat removes it; while disconnected, the loop keeps
     * running but sends nothing.
     */
    private val heartbeatRunnable = object : Runnable {
        override fun run() {
            sendHeartbeat()
            mainHandler.postDelayed(this, HEARTBEAT_INTERVAL)
        }
    }

    // 消息接收监听器
    private val messageListeners = mutableListOf<OnMessageListener>()

    // 连接状态监听器
    private val connectionListeners = mutableListOf<OnConnectionListener>()
    
    /**
     * 消息接收监听器接口
     */
    interface OnMessageListener {
        fun onMessageReceived(message: String)
    }
    
    /**
     * 连接状态监听器接口
     */
    interface OnConnectionListener {
        fun onConnectionStateChanged(state: ConnectionState)
    }
    
    /**
     * 连接状态枚举
     */
    enum class ConnectionState {
        DISCONNECTED,  // 未连接
        CONNECTING,    // 连接中
        CONNECTED      // 已连接
    }

    // 当前连接状态
    var connectionState: ConnectionState = ConnectionState.DISCONNECTED
        /**
         * Written only through updateConnectionState, which skips notifying when the state has not
         * changed.
         */
        private set

    /**
     * 初始化方法
     */
    fun init(application: Application) {
        // ProcessLifecycleOwner reports onStart and onStop for the whole app process, and these
        // callbacks drive connect and disconnect.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        this.application = application
        this.client = OkHttpClient.Builder().build()
        // Must come after application is assigned, because registerLoginReceiver does nothing when
        // application is null.
        registerLoginReceiver()
    }
    
    /**
     * 连接WebSocket
     */
    fun connect() {
        // 检查登录状态
        if (!UserCacheManager.getUserIsLogin()) {
            Timber.d("用户未登录，无法连接")
            // Reports DISCONNECTED, so a scheduled reconnect that finds the user logged out stops
            // the retry chain here.
            updateConnectionState(ConnectionState.DISCONNECTED)
            return
        }
        
        // 检查是否已连接或正在连接
        if (isConnecting) {
            Timber.d("正在连接中，请勿重复连接")
            return
        }
        if (isConnected) {
            Timber.d("已经连接，无需重复连接")
            return
        }
        
        if (client == null) {
            client = OkHttpClient.Builder().build()
        }
        
        // Cleared so that a failure of this new attempt can schedule reconnects again.
        isManualDisconnect = false
        isConnecting = true
        updateConnectionState(ConnectionState.CONNECTING)
        
        // 构建WebSocket URL
        val token = UserCacheManager.getUserToken()
        // The path is appended straight after the host, so the host value must end with a slash;
        // the token goes into the query string as is.
        val wsUrl = "${AppConfig.getWebSocketHost()}ws/user/connect?token=$token"
        // 日志中不输出 token
        Timber.d("开始连接: ${AppConfig.getWebSocketHost()}ws/user/connect")
        
        val request = Request.Builder()
            .url(wsUrl)
            .build()
        
        // Stored before any callback runs on the Handler, so callbacks can check identity against
        // this field and ignore sockets that are no longer current.
        webSocket = client?.newWebSocket(request, createWebSocketListener())
    }
    
    /**
     * 断开WebSocket连接
     */
    fun disconnect() {
        Timber.d("手动断开连接")
        // The field is nulled below, so later callbacks from the closed socket fail the identity
        // check in onSocketDown and change nothing.
        isManualDisconnect = true
        stopHeartbeat()
        stopReconnect()
        // 1000 is the WebSocket normal-closure code.
        webSocket?.close(1000, "Manual disconnect")
        webSocket = null
        isConnected = false
        isConnecting = false
        // Reset so the next connection gets the full five retries again.
        reconnectCount = 0
        updateConnectionState(ConnectionState.DISCONNECTED)
    }
    
    /**
     * 发送消息
     */
    fun sendMessage(message: String) {
        // Messages are dropped, not queued, while disconnected.
        if (!isConnected) {
            Timber.d("未连接，无法发送消息")
            return
        }
        webSocket?.send(message)
    }
    
    /**
     * 添加消息监听器
     */
    fun addMessageListener(listener: OnMessageListener) {
        // Duplicate registrations are ignored; listeners are called in the order they were added.
        if (!messageListeners.contains(listener)) {
            messageListeners.add(listener)
        }
    }
    
    /**
     * 移除消息监听器
     */
    fun removeMessageListener(listener: OnMessageListener) {
        messageListeners.remove(listener)
    }
    
    /**
     * 添加连接状态监听器
     */
    fun addConnectionListener(listener: OnConnectionListener) {
        if (!connectionListeners.contains(listener)) {
            connectionListeners.add(listener)
        }
    }
    
    /**
     * 移除连接状态监听器
     */
    fun removeConnectionListener(listener: OnConnectionListener) {
        connectionListeners.remove(listener)
    }

    /**
     * 创建WebSocket监听器
     */
    private fun createWebSocketListener() = object : WebSocketListener() {
        // OkHttp calls these methods on its own thread, so state changes are posted to the main
        // Handler.
        override fun onOpen(webSocket: WebSocket, response: Response) {
            super.onOpen(webSocket, response)
            Timber.d("连接成功")
            mainHandler.post {
                // Ignores the open of a socket that disconnect has cleared or a newer connect has
                // replaced.
                if (webSocket !== this@WebSocketManager.webSocket) return@post
                isConnected = true
                isConnecting = false
                reconnectCount = 0
                updateConnectionState(ConnectionState.CONNECTED)
                // 启动心跳
                startHeartbeat()
            }
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            super.onMessage(webSocket, text)
            Timber.d("收到消息: $text")
            // handleMessage runs on the socket thread and posts its UI work to the main thread.
            handleMessage(text)
        }

        override fun onMessage(webSocket: WebSocket, bytes: ByteString) {
            super.onMessage(webSocket, bytes)
            // Binary frames are decoded as UTF-8 and handled exactly like text frames.
            val text = bytes.utf8()
            Timber.d("收到消息(bytes): $text")
            handleMessage(text)
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosing(webSocket, code, reason)
            Timber.d("连接关闭中: $code, $reason")
            // Marks the socket as down without reconnecting. The field is not cleared here, so a
            // later onClosed or onFailure for the same socket still passes the identity check and
            // schedules the retry.
            onSocketDown(webSocket, reconnect = false)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            super.onClosed(webSocket, code, reason)
            Timber.d("连接已关闭: $code, $reason")
            onSocketDown(webSocket, reconnect = true)
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            super.onFailure(webSocket, t, response)
            Timber.d("连接失败: $t")
            onSocketDown(webSocket, reconnect = true)
        }
    }

    /**
     * 在主线程标记连接断开；旧连接迟到的回调不影响当前连接
     */
    private fun onSocketDown(webSocket: WebSocket, reconnect: Boolean) {
        mainHandler.post {
            // A socket is stale after disconnect nulls the field or after a reconnect stores a
            // newer socket.
            if (webSocket !== this.webSocket) return@post
            isConnected = false
            isConnecting = false
            stopHeartbeat()
            updateConnectionState(ConnectionState.DISCONNECTED)
            // 非手动断开则尝试重连
            if (reconnect && !isManualDisconnect) {
                // scheduleReconnect stops by itself after five attempts.
                scheduleReconnect()
            }
        }
    }
    
    /**
     * 处理收到的消息
     */
    private fun handleMessage(text: String) {
        // 过滤pong消息
        if (text == "pong") return
        
        try {
            // 通知所有监听器
            mainHandler.post {
                messageListeners.forEach { it.onMessageReceived(text) }
            }
            
            // 解析JSON
            val json = JSONObject(text)
            val type = json.optString("type")
            
            // 处理聊天消息类型
            if (type == "chat_message") {
                val data = json.optJSONObject("data")
                
                // 发送刷新会话列表的广播
                application?.let { app ->
                    val intent = Intent("ReceiveConversationChanged")
                    // Carries no extras; receivers only learn that the conversation list changed.
                    mainHandler.post {
                        app.sendBroadcast(intent)
                    }
                }
                
                // Both checks read the resumed activity on the socket thread; only the popup
                // itself is shown later on the main thread.
                showMessageTipIfNeeded(data)
                playPushSoundIfNeeded()
            } else if (type == "system_message") {
                val data = json.optJSONObject("data")
                // Falls back to -1 when data or its type is missing, so only an explicit type 1
                // leads to the withdrawal broadcast.
                val systemMessageType = data?.optInt("type", -1) ?: -1
                if (systemMessageType == 1) {
                    val conversationId = data?.optString("conversation_id") ?: ""
                    val messageId = data?.optString("id") ?: ""
                    // optString returns "" for a missing key, so a withdrawal without both ids is
                    // dropped.
                    if (conversationId.isNotEmpty() && messageId.isNotEmpty()) {
                        val intent = Intent("ReceiveWithdrawMessage")
                        intent.putExtra("conversation_id", conversationId)
                        intent.putExtra("message_id", messageId)
                        mainHandler.post {
                            application?.sendBroadcast(intent)
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Timber.d("消息解析失败: $e")
        }
    }
    
    /**
     * 如果需要则显示消息提示弹窗
     */
    private fun showMessageTipIfNeeded(data: JSONObject?) {
        if (data == null) return
        
        // A missing, finishing or destroyed activity gets no banner.
        val currentActivity = ActivityManager.resumedActivity
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            return
        }
        
        // 如果在ChatActivity里，不显示
        if (currentActivity is ChatActivity) {
            return
        }
        
        // 如果在HomeActivity且消息Tab可见，不显示
        if (currentActivity is HomeActivity && currentActivity.isMessageTabVisible()) {
            return
        }
        
        // 解析消息数据
        val senderName = data.optString("username", "").ifEmpty { "新消息" }
        val content = data.optString("content", "")
        // A message with no content shows no banner, but playPushSoundIfNeeded is still called for
        // it.
        if (content.isEmpty()) return
        
        // Passing null as the fallback gives the popup a null avatar when the key is absent.
        val avatarUrl = data.optString("avatar", null)
        
        // 在主线程显示
        mainHandler.post {
            // Only one banner is kept; the previous one is dismissed before the field is replaced.
            messageTipPopup?.dismiss()
            messageTipPopup = MessageTopTipPopup(currentActivity, avatarUrl, senderName, content)
            
            // The popup spans the full screen width and is shifted 150 down from the top.
            XPopup.Builder(currentActivity)
                .dismissOnTouchOutside(true)
                .hasShadowBg(false)
                .popupAnimation(PopupAnimation.TranslateAlphaFromTop)
                .maxWidth(currentActivity.resources.displayMetrics.widthPixels)
                .popupWidth(currentActivity.resources.displayMetrics.widthPixels)
                .offsetY(150)
                .asCustom(messageTipPopup)
                .show()
        }
    }

    /**
     * 收到新消息时，不在聊天页且消息Tab不可见时播放推送提示音
     */
    private fun playPushSoundIfNeeded() {
        // Same screen checks as the banner, without the data and content requirements.
        val currentActivity = ActivityManager.resumedActivity
        if (currentActivity == null || currentActivity.isFinishing || currentActivity.isDestroyed) {
            return
        }

        if (currentActivity is ChatActivity) {
            return
        }

        if (currentActivity is HomeActivity && currentActivity.isMessageTabVisible()) {
            return
        }

        application?.let { PushSoundPlayer.playSelectedSound(it) }
    }

    /**
     * 启动心跳
     */
    private fun startHeartbeat() {
        // Cancels any earlier loop so two loops never run together; the post sends the first ping
        // right away.
        stopHeartbeat()
        mainHandler.post(heartbeatRunnable)
        Timber.d("心跳包已启动")
    }

    /**
     * 停止心跳
     */
    private fun stopHeartbeat() {
        mainHandler.removeCallbacks(heartbeatRunnable)
    }

    /**
     * 发送心跳
     */
    private fun sendHeartbeat() {
        // The server's "pong" replies are dropped in handleMessage.
        if (isConnected) {
            webSocket?.send("ping")
            Timber.d("发送心跳: ping")
        }
    }

    /**
     * 计划重连（指数退避策略）
     */
    private fun scheduleReconnect() {
        // Once five attempts are used, only a new foreground start or login, which calls connect,
        // opens a socket again; onOpen and disconnect reset the count.
        if (reconnectCount >= MAX_RECONNECT_COUNT) {
            Timber.d("已达到最大重连次数($MAX_RECONNECT_COUNT)，停止重连")
            return
        }
        // Incremented before the delay is computed, so the first retry uses shift 0 (3000ms) and
        // the third uses 3000*4=12000ms.
        reconnectCount++
        // 计算重连间隔（指数退避）
        val interval = minOf(
            INITIAL_RECONNECT_INTERVAL * (1L shl (reconnectCount - 1)),
            MAX_RECONNECT_INTERVAL
        )
        Timber.d("${interval / 1000}秒后尝试第${reconnectCount}次重连...")
        
        reconnectRunnable = Runnable {
            Timber.d("尝试重连...")
            connect()
        }
        // Runs connect, whose failure reaches onSocketDown and schedules the next attempt with a
        // longer delay.
        mainHandler.postDelayed(reconnectRunnable!!, interval)
    }

    /**
     * 停止重连
     */
    private fun stopReconnect() {
        reconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        reconnectRunnable = null
    }
    
    // ==================== 生命周期回调 ====================
    
    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
    }
    
    /**
     * The process-wide start, that is, the app coming to the foreground.
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        Timber.d("应用进入前台")
        if (UserCacheManager.getUserIsLogin()) {
            connect()
        }
    }
    
    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
    }
    
    /**
     * The app went to the background, so the socket is closed and any pending reconnect is
     * cancelled.
     */
    override fun onStop(owner: LifecycleOwner) {
        super.onStop(owner)
        Timber.d("应用进入后台")
        disconnect()
    }
    
    override fun onCreate(owner: LifecycleOwner) {
        super.onCreate(owner)
    }
    
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
    }
    
    // ==================== 私有方法 ====================
    
    /**
     * 更新连接状态并通知监听器
     */
    private fun updateConnectionState(state: ConnectionState) {
        // connectionState is updated at once on the calling thread, while listeners are notified
        // later on the main thread.
        if (connectionState == state) return
        connectionState = state
        mainHandler.post {
            connectionListeners.forEach { it.onConnectionStateChanged(state) }
        }
    }
    
    private var loginReceiverRegistered = false
    /**
     * Login triggers connect and logout triggers disconnect, so the socket follows the session as
     * well as the foreground state.
     */
    private val loginReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "UserLoginSuccessNotification" -> {
                    connect()
                }
                "UserLogoutNotification" -> {
                    disconnect()
                }
            }
        }
    }
    
    private fun registerLoginReceiver() {
        // Stops a repeated init from registering the same receiver twice.
        if (loginReceiverRegistered) return
        application?.let { app ->
            val filter = IntentFilter("UserLoginSuccessNotification")
            filter.addAction("UserLogoutNotification")
            // From Android 13 the receiver is registered as not exported, so only the app's own
            // broadcasts reach it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ContextCompat.registerReceiver(app, loginReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
            } else {
                app.registerReceiver(loginReceiver, filter)
            }
            loginReceiverRegistered = true
        }
    }
}
