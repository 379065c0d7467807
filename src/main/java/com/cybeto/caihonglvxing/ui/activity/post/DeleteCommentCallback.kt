/*
 * Handles the reply to a delete-comment request. On success it reloads the post's comments and
 * then its detail so the comment count refreshes. Otherwise it shows the server message or a
 * fallback.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 删除评论请求回调类
 */
class DeleteCommentCallback(
    private val activity: PostDetailActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess) {
            toast("删除成功")
            // 重新加载评论列表
            activity.loadPostComments(activity.postId)
            // 重新加载动态详情（更新评论数）
            activity.loadPostDetail(activity.postId)
        } else {
            // A null server message falls back to the fixed text.
            toast(result.message ?: "删除失败")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        toast("删除失败，请稍后重试")
    }
}
