/*
 * Handles the reply to a block request. A success code shows a toast and calls the activity's
 * loadUserInfo; any other code shows the server's message.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 拉黑用户回调
 */
class BlockUserCallback(
    private val activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("已拉黑")
            activity.loadUserInfo()
        } else {
            toast(result.message)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        // The failure goes to the base proxy, which wraps the activity, before the toast is shown.
        super.onHttpFail(throwable)
        toast("拉黑失败，请稍后重试")
    }
}
