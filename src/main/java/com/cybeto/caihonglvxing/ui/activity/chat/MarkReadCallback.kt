package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 消息已读响应回调
 */
internal class MarkReadCallback(
    chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<Any>>(chatActivity)
