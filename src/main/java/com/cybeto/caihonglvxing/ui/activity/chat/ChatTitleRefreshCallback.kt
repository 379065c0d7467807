/*
 * Handles the user-lookup response for the chat screen and, if the request succeeded and a
 * username came back, shows that name as the activity title.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 刷新聊天标题
 */
internal class ChatTitleRefreshCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<GetUserApi.Bean>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<GetUserApi.Bean>) {
        if (result.isRequestSuccess()) {
            // A null or empty username leaves the current title unchanged.
            result.data?.username?.takeIf { it.isNotEmpty() }?.let { newTitle ->
                chatActivity.setTitle(newTitle)
            }
        }
    }
}
