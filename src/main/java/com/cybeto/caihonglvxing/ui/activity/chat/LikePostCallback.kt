/*
 * Applies a like or unlike reply to one post in the profile's list and broadcasts the new state.
 * The callback holds the intended state and the post as it was when the request went out, plus its
 * position and id, so the reply is applied to that snapshot.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Intent
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 点赞回调（保存发起点赞时的状态）
 */
class LikePostCallback(
    private val activity: OtherProfileActivity,
    private val isLike: Boolean,
    private val item: GetDynamicListApi.Bean,
    private val position: Int,
    private val postId: Int
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            // 使用保存的原始状态更新数据
            val newLikeCount = if (isLike) item.like_count + 1 else maxOf(0, item.like_count - 1)
            val updatedItem = item.copy(
                like_count = newLikeCount,
                is_liked = isLike
            )

            activity.postAdapter.setItem(position, updatedItem)

            // 发送点赞状态广播
            val intent = Intent("PostLikeNotification")
            // setPackage keeps the broadcast inside this app. Receivers read post_id, is_liked and
            // like_count.
            intent.setPackage(activity.packageName)
            intent.putExtra("post_id", postId)
            intent.putExtra("is_liked", isLike)
            intent.putExtra("like_count", newLikeCount)
            activity.sendBroadcast(intent)

        } else {
            toast(result.message)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        toast("操作失败，请稍后重试")
    }
}
