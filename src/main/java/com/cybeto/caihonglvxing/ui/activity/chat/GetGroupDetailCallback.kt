/*
 * Stores a successful group-detail response in GroupDetailActivity.group and redraws the screen
 * through updateUI. An unsuccessful result changes nothing, so the previously loaded group and UI
 * stay.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class GetGroupDetailCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<GroupBean>>(activity) {

    override fun onHttpSuccess(result: HttpData<GroupBean>) {
        if (result.isRequestSuccess()) {
            activity.group = result.data
            activity.updateUI()
        }
    }
}
