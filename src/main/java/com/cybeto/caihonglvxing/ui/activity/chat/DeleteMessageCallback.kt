/*
 * Removes the given message from the chat list only after the server confirms the deletion; a
 * failed response leaves the list as it was.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 删除消息响应回调
 */
internal class DeleteMessageCallback(
    private val chatActivity: ChatActivity,
    private val message: ChatMessageBean
) : HttpCallbackProxy<HttpData<Any>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            chatActivity.adapter?.removeItem(message)
        }
    }
}
