/*
 * Closes GroupDetailActivity after the server confirms leaving the group. An unsuccessful result
 * leaves the screen open and shows no message.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

class LeaveGroupCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("已退出群聊")
            activity.finish()
        }
    }
}
