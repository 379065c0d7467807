/*
 * Handles the server's reply to posting a comment. On success it sets the activity's comment
 * refresh flag and reloads both the comments and the post detail for the same postId. API-level
 * failures and transport errors are logged and shown as toasts.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 发布评论回调
 *
 * 检查 API 返回状态，成功后刷新评论列表和动态详情
 */
class PostDetailCommentCallback(private val activity: PostDetailActivity) :
    HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("评论成功")
            activity.commentRefreshFlag = true
            activity.loadPostComments(activity.postId)
            activity.loadPostDetail(activity.postId)
        } else {
            Timber.e("评论失败: ${result.message}")
            // Falls back to a fixed message when the server sends none.
            toast(result.message ?: "评论失败")
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        Timber.e("评论失败%s", throwable.toString())
        toast("评论失败，请稍后重试")
    }
}
