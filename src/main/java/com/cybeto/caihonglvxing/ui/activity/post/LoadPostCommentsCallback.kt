/*
 * Fills the comment list of a post. On success it flattens each top-level comment and its
 * sub_comments into one display list and logs every entry. It then stores the nested list in
 * commentList and the flat list in commentAdapter, and updates the empty view and header buttons.
 * An unsuccessful reply only logs; a transport failure also shows the empty view.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.api.dynamic.GetPostCommentsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 加载动态评论列表回调类
 */
class LoadPostCommentsCallback(
    private val activity: PostDetailActivity
) : HttpCallbackProxy<HttpData<List<GetPostCommentsApi.Bean>>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<List<GetPostCommentsApi.Bean>>) {
        if (result.isRequestSuccess) {
            val list = result.data?.filterNotNull() ?: emptyList()
            
            Timber.d("=== 评论列表数据 ===")
            Timber.d("评论数量: ${list.size}")
            
            // 将评论和子评论展开为平级结构
            val flatList = mutableListOf<GetPostCommentsApi.Bean>()
            // Only one level is expanded: parents A (with subs B and C) and D give [A, B, C, D];
            // any sub_comments of B are not added.
            list.forEach { comment ->
                Timber.d("添加父评论 - id: ${comment.id}, father_comment_id: ${comment.father_comment_id}")
                flatList.add(comment)
                comment.sub_comments?.forEach { subComment ->
                    Timber.d("添加子评论 - id: ${subComment.id}, father_comment_id: ${subComment.father_comment_id}")
                    flatList.add(subComment)
                }
            }
            Timber.d("展开后的评论总数: ${flatList.size}")
            // Entries with father_comment_id 0 are logged as parent comments, and all others as
            // replies.
            flatList.forEachIndexed { index, comment ->
                Timber.d("评论 $index - id: ${comment.id}, father_comment_id: ${comment.father_comment_id}, 类型: ${if (comment.father_comment_id == 0) "父评论" else "子评论"}")
            }
            
            flatList.forEachIndexed { index, bean ->
                Timber.d("--- 评论 $index ---")
                Timber.d("评论ID: ${bean.id}")
                Timber.d("动态ID: ${bean.post_id}")
                Timber.d("用户ID: ${bean.user_id}")
                Timber.d("用户名: ${bean.username}")
                Timber.d("头像: ${bean.avatar}")
                Timber.d("内容: ${bean.content}")
                Timber.d("发布时间: ${bean.created_at}")
                Timber.d("IP位置: ${bean.ip_location}")
                Timber.d("回复评论ID: ${bean.reply_to_comment_id}")
                Timber.d("父评论ID: ${bean.father_comment_id}")
                Timber.d("被回复昵称: ${bean.reply_to_nickname}")
                Timber.d("是否删除: ${bean.is_deleted}")
                Timber.d("是否领取奖励: ${bean.rewarded}")
                Timber.d("子评论数量: ${bean.sub_comments?.size ?: 0}")
            }
            
            // 保存完整的评论列表数据（保持层级关系）
            activity.commentList = list
            
            // 更新评论列表（使用展开后的平级列表用于显示）
            activity.commentAdapter?.setData(flatList.toMutableList())
            
            // 只有在显示评论列表时才刷新（避免在点赞收藏列表时也更新）
            if (!activity.isShowingLikeFavorite) {
                // While the likes list is on screen, the adapter still receives the new data but
                // is not notified here.
                activity.commentAdapter?.notifyDataSetChanged()
            }
            
            // 更新空评论视图显示/隐藏
            activity.updateEmptyCommentView(flatList.isEmpty())
            
            // 更新评论按钮状态
            activity.updateHeaderActionButtons()
        } else {
            // An unsuccessful reply leaves the adapter, commentList and empty view unchanged.
            Timber.e("获取评论列表失败: ${result.message}")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        // The empty view is shown here even if older comments remain in the adapter.
        Timber.e("获取评论列表失败%s", throwable.toString())
        // 即使请求失败，也要更新空评论视图
        activity.updateEmptyCommentView(true)
    }
}
