/*
 * Receives JPush callbacks and turns notification and custom-message payloads into app actions.
 * Tag, alias and mobile-number results are only logged, with alias error codes translated to text.
 * A notification click launches SplashActivity with the raw extras. Every callback that carries
 * extras passes them to handlePushContent, which parses a JSON type/data envelope. For a system
 * message whose data type is 1, it broadcasts ReceiveWithdrawMessage with the conversation and
 * message ids. An arriving notification also broadcasts ReceiveNewNotification while the process
 * is in the foreground.
 */
package com.cybeto.caihonglvxing.push

import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import cn.jpush.android.api.CustomMessage
import cn.jpush.android.api.JPushMessage
import cn.jpush.android.api.NotificationMessage
import cn.jpush.android.service.JPushMessageReceiver
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import org.json.JSONObject

/**
 * 极光推送消息接收器
 */
class MyJPushMessageReceiver : JPushMessageReceiver() {

    private val TAG = "MyJPushMessageReceiver"

    override fun onTagOperatorResult(context: Context?, jPushMessage: JPushMessage?) {
        super.onTagOperatorResult(context, jPushMessage)
        Log.d(TAG, "[onTagOperatorResult] bundle: $jPushMessage")
    }

    override fun onCheckTagOperatorResult(context: Context, jPushMessage: JPushMessage?) {
        super.onCheckTagOperatorResult(context, jPushMessage)
        Log.d(TAG, "[onCheckTagOperatorResult] bundle: $jPushMessage")
    }

    /**
     * 别名设置结果回调
     * 错误码说明：
     * 0: 成功
     * 6001: 无效的设置，tag/alias 不应参数都为 null
     * 6002: 设置超时
     * 6003: alias 字符串不合法
     * 6004: alias 超长。最多 40 个字节
     * 6005: 某一个 tag 不合法
     * 6006: 某一个 tag 超长。一个 tag 最多 40 个字节
     * 6007: tags 数量超出限制。最多 1000 个
     * 6008: tag/alias 超出总长度限制
     * 6011: 10s 内设置 tag 或 alias 大于 3 次，短时间内操作过于频繁
     */
    override fun onAliasOperatorResult(context: Context, jPushMessage: JPushMessage?) {
        super.onAliasOperatorResult(context, jPushMessage)
        Log.d(TAG, "========== [onAliasOperatorResult] ==========")
        Log.d(TAG, "bundle: $jPushMessage")
        
        // A null message skips the details, so only the two banner lines are logged.
        if (jPushMessage != null) {
            val errorCode = jPushMessage.errorCode
            val alias = jPushMessage.alias
            val tags = jPushMessage.tags
            val sequence = jPushMessage.sequence
            
            Log.d(TAG, "错误码 (errorCode): $errorCode")
            Log.d(TAG, "别名 (alias): $alias")
            Log.d(TAG, "标签 (tags): $tags")
            Log.d(TAG, "序列号 (sequence): $sequence")
            
            // The text is used only for the log line below; a code not listed here, such as 6009,
            // falls to the unknown branch with the number appended.
            val errorMsg = when (errorCode) {
                0 -> "设置成功"
                6001 -> "无效的设置，tag/alias 不应参数都为 null"
                6002 -> "设置超时"
                6003 -> "alias 字符串不合法"
                6004 -> "alias 超长。最多 40 个字节"
                6005 -> "某一个 tag 不合法"
                6006 -> "某一个 tag 超长。一个 tag 最多 40 个字节"
                6007 -> "tags 数量超出限制。最多 1000 个"
                6008 -> "tag/alias 超出总长度限制"
                6011 -> "10s 内设置 tag 或 alias 大于 3 次，短时间内操作过于频繁"
                else -> "未知错误码: $errorCode"
            }
            Log.d(TAG, "错误信息: $errorMsg")
        }
        Log.d(TAG, "========== [onAliasOperatorResult] 结束 ==========")
    }

    override fun onMobileNumberOperatorResult(context: Context, jPushMessage: JPushMessage?) {
        super.onMobileNumberOperatorResult(context, jPushMessage)
        Log.d(TAG, "[onMobileNumberOperatorResult] bundle: $jPushMessage")
    }

    /**
     * 用户点击通知
     */
    override fun onNotifyMessageOpened(context: Context, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageOpened(context, notificationMessage)
        Log.d(TAG, "[onNotifyMessageOpened] 用户点击了通知")
        openApp(context, notificationMessage?.notificationExtras)
        // The same extras are also handled when the notification arrives, so a withdraw payload
        // can be broadcast once on arrival and again when the user clicks it.
        handlePushContent(context, notificationMessage?.notificationExtras)
    }

    /**
     * 收到通知
     */
    override fun onNotifyMessageArrived(context: Context, notificationMessage: NotificationMessage?) {
        super.onNotifyMessageArrived(context, notificationMessage)
        Log.d(TAG, "[onNotifyMessageArrived] 收到通知")
        // ProcessLifecycleOwner is at least STARTED while any activity of the process is started,
        // so the refresh broadcast is sent only when the app is visible; the payload below is
        // handled either way.
        if (isAppInForeground()) {
            context.sendBroadcast(Intent("ReceiveNewNotification"))
        }
        handlePushContent(context, notificationMessage?.notificationExtras)
    }

    /**
     * 收到自定义消息
     */
    override fun onMessage(context: Context, customMessage: CustomMessage?) {
        super.onMessage(context, customMessage)
        Log.d(TAG, "[onMessage] 收到自定义消息")
        handlePushContent(context, customMessage?.extra)
    }

    private fun handlePushContent(context: Context, extras: String?) {
        // Null, empty or whitespace-only extras are ignored without logging.
        if (extras.isNullOrBlank()) return
        val payload = parsePushPayload(extras)
        if (payload == null) {
            Log.d(TAG, "[handlePushContent] extras 解析失败: $extras")
            return
        }
        Log.d(TAG, "[handlePushContent] extras: $extras, type: ${payload.type}")
        when {
            payload.type == "system_message" -> {
                // optInt falls back to -1 when data is absent or lacks a numeric type, so only an
                // explicit type 1 takes the withdraw path; for example
                // {"type":"system_message","data":{"type":1,"conversation_id":"c1","id":"m9"}}
                // broadcasts conversation_id c1 and message_id m9.
                val dataType = payload.data?.optInt("type", -1) ?: -1
                if (dataType == 1) {
                    val conversationId = payload.data?.optString("conversation_id") ?: ""
                    val messageId = payload.data?.optString("id") ?: ""
                    // optString yields an empty string for a missing key, so both ids must be
                    // present or no broadcast is sent.
                    if (conversationId.isNotEmpty() && messageId.isNotEmpty()) {
                        val intent = Intent("ReceiveWithdrawMessage").apply {
                            putExtra("conversation_id", conversationId)
                            putExtra("message_id", messageId)
                        }
                        context.sendBroadcast(intent)
                    }
                }
            }
            payload.type == "chat_message" -> {
            }
        }
    }
    private fun openApp(context: Context?, extras: String?) {
        if (context == null) return
        val intent = Intent(context, SplashActivity::class.java).apply {
            // NEW_TASK is required because a receiver context has no activity task; CLEAR_TOP with
            // SINGLE_TOP brings an existing SplashActivity forward and removes activities above
            // it, instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (!extras.isNullOrEmpty()) {
                putExtra("push_extra", extras)
            }
        }
        // A failed launch is only logged, so the callback returns normally and the payload
        // handling that follows it still runs.
        try {
            context.startActivity(intent)
        } catch (e: Exception) {
            Log.d(TAG, "[openApp] 启动失败: ${e.message}")
        }
    }

    /**
     * A malformed string makes JSONObject throw and yields null. A valid object without a type
     * gives an empty type, which matches no branch. A missing or non-object data becomes null.
     */
    private fun parsePushPayload(extras: String): PushPayload? {
        return try {
            val obj = JSONObject(extras)
            val type = obj.optString("type", "")
            val data = obj.optJSONObject("data")
            PushPayload(type, data)
        } catch (e: Exception) {
            Log.d(TAG, "[parsePushPayload] 解析失败: ${e.message}")
            null
        }
    }

    private fun isAppInForeground(): Boolean {
        return ProcessLifecycleOwner.get()
            .lifecycle
            .currentState
            .isAtLeast(Lifecycle.State.STARTED)
    }

    private data class PushPayload(val type: String, val data: JSONObject?)
}
