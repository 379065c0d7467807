/*
 * Handles the reply to an unfollow request. On success it marks the loaded user as not followed,
 * redraws the follow state and sends a follow notification with type 2, the counterpart of the
 * follow callback's 1.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 取消关注回调
 */
class UnfollowCallback(
    private val activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            activity.userBean?.is_following = false
            // Mutual is passed as false whatever is_mutual held before.
            activity.updateFollowStatus(false, false)

            // 发送广播
            activity.sendFollowNotification(activity.userId, 2)
            toast("已取消关注")
        } else {
            toast(result.message)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        toast("取消关注失败，请稍后重试")
    }
}
