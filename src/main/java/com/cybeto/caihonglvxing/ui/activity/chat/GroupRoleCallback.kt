/*
 * Records the user's group role on the chat screen when the role request succeeds, then passes the
 * admin-or-owner flag to the message adapter.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 群成员角色信息响应回调
 */
internal class GroupRoleCallback(
    private val chatActivity: ChatActivity
) : HttpCallbackProxy<HttpData<GroupBean>>(chatActivity) {
    override fun onHttpSuccess(result: HttpData<GroupBean>) {
        if (result.isRequestSuccess()) {
            chatActivity.groupRoleLoaded = true
            // A missing data payload counts as neither admin nor owner.
            chatActivity.isGroupAdminOrOwner = result.data?.isAdminOrOwner() == true
            chatActivity.adapter?.setGroupAdminOrOwner(chatActivity.isGroupAdminOrOwner)
        }
    }
}
