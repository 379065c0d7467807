/*
 * Applies a like or unlike result locally. On success it copies postDetailData with the new
 * is_liked flag and like_count, redraws the bottom and header buttons, and then broadcasts the
 * post id, state and count. A null postDetailData skips all of this silently.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy
import kotlin.math.max

/**
 * 点赞请求回调类
 */
class LikePostCallback(
    private val activity: PostDetailActivity,
    private val isLike: Boolean
) : HttpCallbackProxy<HttpData<Any>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess) {
            // 只更新UI，不重新加载数据
            // 更新点赞状态
            activity.postDetailData?.let { postData ->
                val newLikeCount = if (isLike) {
                    postData.like_count + 1
                } else {
                    // Unliking clamps at zero: a like_count of 0 gives max(0, -1) = 0, while
                    // liking with 7 gives 8; the same value goes into the notification.
                    max(0, postData.like_count - 1)
                }
                // 更新数据对象
                activity.postDetailData = postData.copy(
                    is_liked = isLike,
                    like_count = newLikeCount
                )
                // 更新UI显示
                activity.updateBottomButtons(activity.postDetailData!!)
                activity.updateHeaderActionButtons()
                // 发送通知更新点赞状态和数量
                activity.sendLikeNotification(activity.postId, isLike, newLikeCount)
            }
        } else {
            toast(result.message ?: "操作失败")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        toast("操作失败，请稍后重试")
    }
}
