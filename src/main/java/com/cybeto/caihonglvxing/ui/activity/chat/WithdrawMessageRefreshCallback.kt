/*
 * Callback for a withdraw request. When the server reports success, it asks ChatActivity to show
 * messageId as withdrawn. Any other reply does nothing here.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 撤回消息回调
 */
class WithdrawMessageRefreshCallback(
    private val activity: ChatActivity,
    private val messageId: String
) : HttpCallbackProxy<HttpData<Any?>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any?>) {
        if (result.isRequestSuccess) {
            // 刷新消息显示为撤回状态
            activity.refreshWithdrawMessage(messageId)
        }
    }
}
