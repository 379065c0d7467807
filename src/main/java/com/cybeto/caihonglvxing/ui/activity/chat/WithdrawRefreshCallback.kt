/*
 * Replaces a message in the chat list with the server's updated copy, found through the activity's
 * findMessageIndex; a negative index skips the update. Only a null payload is skipped, since the
 * success flag is not checked.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 刷新单条消息撤回状态
 */
internal class WithdrawRefreshCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        result.data?.let { updatedMessage ->
            val index = chatActivity.findMessageIndex(updatedMessage)
            if (index >= 0) {
                chatActivity.adapter?.setItem(index, updatedMessage)
            }
        }
    }
}
