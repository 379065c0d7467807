/*
 * Handles the invite response. Success toasts and calls getGroupDetail so the member grid and
 * count refresh, and a rejected request toasts the server message or a fallback.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

class InviteUsersCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("邀请成功")
            activity.getGroupDetail()
        } else {
            toast(result.message ?: "邀请失败")
        }
    }

    override fun onHttpFail(e: Throwable) {
        super.onHttpFail(e)
        toast("邀请失败，请稍后重试")
    }
}
