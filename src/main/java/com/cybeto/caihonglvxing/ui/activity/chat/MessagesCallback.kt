/*
 * Applies one page of messages to the chat screen: page 1 replaces the list and scrolls to the
 * bottom, and later pages are put in front as older history. It then ends the pull-to-refresh,
 * marking no more data when a later page comes back empty. A failed request also steps the page
 * counter back.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.util.Log

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 消息列表加载回调
 */
internal class MessagesCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<List<ChatMessageBean>>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<List<ChatMessageBean>>) {
        Log.d("ChatActivity", "getMessages 请求成功")
        Log.d("ChatActivity", "result.isRequestSuccess(): ${result.isRequestSuccess()}")
        if (result.isRequestSuccess() && result.data != null) {
            val messages = result.data!!.toMutableList()
            Log.d("ChatActivity", "获取到消息数量: ${messages.size}")
            if (chatActivity.page == 1) {
                chatActivity.adapter?.setData(messages)
                Log.d("ChatActivity", "设置消息数据完成，消息数量: ${chatActivity.adapter?.itemCount ?: 0}")
                chatActivity.scrollToBottom()
                Log.d("ChatActivity", "已滚动到底部")
            } else {
                // Older messages go before the current ones, e.g. current [c, d] plus page [a, b]
                // gives [a, b, c, d].
                val allItems = chatActivity.adapter?.getData()?.toMutableList() ?: mutableListOf()
                allItems.addAll(0, messages)
                chatActivity.adapter?.setData(allItems)
                Log.d("ChatActivity", "加载更多消息完成，总消息数量: ${chatActivity.adapter?.itemCount ?: 0}")
            }
            // Page 1 always just finishes refreshing, even when empty; only an empty page 2 or
            // later stops further loading.
            if (messages.isNotEmpty() || chatActivity.page <= 1) {
                chatActivity.refreshLayout?.finishRefresh()
            } else {
                chatActivity.refreshLayout?.finishRefreshWithNoMoreData()
            }
        } else {
            // A failed or empty-data response keeps the page counter as it is, unlike onHttpFail.
            Log.w("ChatActivity", "getMessages 请求失败或数据为空")
            chatActivity.refreshLayout?.finishRefresh()
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        Log.e("ChatActivity", "getMessages 请求失败: ${throwable.message}", throwable)
        // Undo the step taken by the pull, so the next pull asks for the same older page again.
        chatActivity.page = (chatActivity.page - 1).coerceAtLeast(1)
        chatActivity.refreshLayout?.finishRefresh()
    }
}
