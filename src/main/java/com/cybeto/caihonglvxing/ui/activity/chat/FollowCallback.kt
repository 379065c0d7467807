/*
 * Handles the reply to a follow request. On success it marks the loaded user as followed, redraws
 * the follow state and sends a follow notification with type 1; otherwise it shows the server's
 * message.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 关注回调
 */
class FollowCallback(
    private val activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            activity.userBean?.is_following = true
            // Mutual state is kept as last loaded, and is false when no user is loaded.
            activity.updateFollowStatus(true, activity.userBean?.is_mutual ?: false)

            // 发送广播
            activity.sendFollowNotification(activity.userId, 1)
            toast("关注成功")
        } else {
            toast(result.message)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        toast("关注失败，请稍后重试")
    }
}
