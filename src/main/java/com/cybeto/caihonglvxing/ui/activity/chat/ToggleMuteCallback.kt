/*
 * Toasts the mute state that toggleMute requested, using the flag passed in at construction.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

class ToggleMuteCallback(
    activity: GroupDetailActivity,
    private val mute: Boolean
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        toast(if (mute) "已开启免打扰" else "已关闭免打扰")
    }
}
