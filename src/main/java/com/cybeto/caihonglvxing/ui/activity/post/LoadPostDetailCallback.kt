/*
 * Loads a post's detail and stores the result in postDetailData. A deleted or violated post shows
 * the deleted hint. Otherwise the header, bottom buttons and more button are bound, and a
 * comment-count notification is sent once when commentRefreshFlag is set.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.api.dynamic.GetPostDetailApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 加载动态详情回调类
 */
class LoadPostDetailCallback(
    private val activity: PostDetailActivity,
    private val postId: Int
) : HttpCallbackProxy<HttpData<GetPostDetailApi.Bean>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<GetPostDetailApi.Bean>) {
        if (result.isRequestSuccess) {
            val postData = result.data
            // The field is overwritten even when data is null or the post is deleted.
            activity.postDetailData = postData
            
            Timber.d("=== 动态详情数据 ===")
            postData?.let {
                // 检查帖子是否已删除或被屏蔽
                if (it.is_deleted || it.is_violated) {
                    // 显示已删除/屏蔽提示
                    activity.showDeletedHint()
                    // 不执行后续初始化
                    return@let
                }
                
                // 帖子正常，隐藏已删除提示（如果之前显示过）
                activity.hideDeletedHint()
                
                // 绑定头部视图数据
                activity.bindHeaderView(it)
                
                // 更新底部按钮文本和状态
                activity.updateBottomButtons(it)
                
                // 更新更多按钮显示状态
                activity.updateMoreButtonVisibility(it)
                
                // 如果需要刷新评论数量
                if (activity.commentRefreshFlag) {
                    // The flag is cleared before sending, so one set flag yields one notification,
                    // using the postId given to the constructor; a deleted post returns earlier
                    // and leaves the flag set.
                    activity.commentRefreshFlag = false
                    // 发送通知更新评论数量
                    activity.sendCommentNotification(postId, it.comment_count)
                }
            }
        } else {
            Timber.e("获取动态详情失败: ${result.message}")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        Timber.e("获取动态详情失败%s", throwable.toString())
    }
}
