/*
 * Sets the mute switch from the server's mute status. A null payload or a null is_muted counts as
 * not muted, and an unsuccessful result leaves the switch as it was.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.http.model.MuteStatusBean
import com.hjq.http.listener.HttpCallbackProxy

class GetMuteStatusCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<MuteStatusBean>>(activity) {

    override fun onHttpSuccess(result: HttpData<MuteStatusBean>) {
        if (result.isRequestSuccess()) {
            activity.switchMute?.isChecked = result.data?.is_muted == true
        }
    }
}
