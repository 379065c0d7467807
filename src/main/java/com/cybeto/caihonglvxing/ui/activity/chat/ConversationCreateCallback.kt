/*
 * Finishes the create-conversation request: it clears the activity's in-progress flag, stores the
 * returned id, and then runs or discards the actions queued while no conversation existed. Every
 * outcome empties the queue, so each queued action runs at most once.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

import org.json.JSONObject

/**
 * 创建会话响应回调
 */
internal class ConversationCreateCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<JSONObject>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<JSONObject>) {
        chatActivity.isCreatingConversation = false
        if (result.isRequestSuccess()) {
            chatActivity.conversationId = result.data?.optString("id")
            // Copying before clearing runs the actions from a snapshot, so anything they add to
            // the queue is not iterated here.
            val pending = chatActivity.pendingConversationActions.toList()
            chatActivity.pendingConversationActions.clear()
            // A success response without an id still drops the queued actions.
            if (chatActivity.conversationId.isNullOrEmpty()) {
                toast("创建会话失败")
            } else {
                pending.forEach { action -> action() }
            }
        } else {
            chatActivity.pendingConversationActions.clear()
            toast("创建会话失败")
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        chatActivity.isCreatingConversation = false
        chatActivity.pendingConversationActions.clear()
        toast("创建会话失败")
    }
}
