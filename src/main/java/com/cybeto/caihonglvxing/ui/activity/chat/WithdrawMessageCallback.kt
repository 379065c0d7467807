/*
 * After a successful withdraw, puts the message returned by the server at the stored list index,
 * replacing the old item.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 撤回消息响应回调
 */
internal class WithdrawMessageCallback(
    private val chatActivity: ChatActivity,
    private val withdrawMessageId: String,
    private val index: Int
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess() && result.data != null) {
            val updatedMessage = result.data!!
            // When the returned message has no id, the withdrawn message's id is filled in so the
            // replacement keeps it.
            if (updatedMessage.id.isNullOrEmpty()) {
                updatedMessage.id = withdrawMessageId
            }
            chatActivity.adapter?.setItem(index, updatedMessage)
        }
    }
}
