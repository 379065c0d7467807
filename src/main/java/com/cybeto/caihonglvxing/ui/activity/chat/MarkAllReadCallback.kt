/*
 * Once the mark-all-read request succeeds, broadcasts the ReceiveConversationChanged intent to any
 * receiver registered for it; a failed response sends nothing.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Intent

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 全部会话已读响应回调
 */
internal class MarkAllReadCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<Any>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            chatActivity.sendBroadcast(Intent("ReceiveConversationChanged"))
        }
    }
}
