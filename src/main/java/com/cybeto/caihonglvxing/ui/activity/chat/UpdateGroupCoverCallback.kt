/*
 * On a successful cover update, toasts and reloads through getGroupDetail so updateUI draws the
 * new cover. A rejected update shows the server message or a fallback.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

class UpdateGroupCoverCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("封面已更新")
            activity.getGroupDetail()
        } else {
            toast(result.message ?: "更新失败")
        }
    }

    override fun onHttpFail(e: Throwable) {
        super.onHttpFail(e)
        toast("更新失败，请稍后重试")
    }
}
