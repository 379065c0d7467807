/*
 * Shows the users who liked or favorited a post. On success it logs the list, loads it into
 * likeFavoriteAdapter, marks the activity as showing that list, swaps the adapter into
 * recyclerView and refreshes the header buttons. Failures log and toast. The isShowingLikeFavorite
 * flag set here is what LoadPostCommentsCallback checks before refreshing the comment adapter.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.api.dynamic.GetLikesAndFavoritesApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 加载点赞收藏列表回调类
 */
class LoadLikesAndFavoritesCallback(
    private val activity: PostDetailActivity
) : HttpCallbackProxy<HttpData<List<GetLikesAndFavoritesApi.Bean>>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<List<GetLikesAndFavoritesApi.Bean>>) {
        Timber.d("========== 点赞收藏列表请求成功 ==========")
        Timber.d("isRequestSuccess: ${result.isRequestSuccess}")
        Timber.d("message: ${result.message}")
        
        if (result.isRequestSuccess) {
            // Null data and null entries are dropped, so an empty response still switches the view
            // to an empty likes list.
            val list = result.data?.filterNotNull() ?: emptyList()
            
            Timber.d("=== 点赞收藏列表数据 ===")
            Timber.d("数量: ${list.size}")
            // In the log, a type of 1 reads as a like and any other value as a favorite.
            list.forEachIndexed { index, like ->
                Timber.d("用户 $index - user_id: ${like.user_id}, username: ${like.username}, type: ${like.type} (${if (like.type == 1) "点赞" else "收藏"}), is_verified: ${like.is_verified}")
            }
            
            // 更新点赞收藏列表
            activity.likeFavoriteAdapter?.setData(list.toMutableList())
            Timber.d("likeFavoriteAdapter itemCount: ${activity.likeFavoriteAdapter?.itemCount}")
            
            // 切换到点赞收藏列表显示
            activity.isShowingLikeFavorite = true
            Timber.d("设置 isShowingLikeFavorite = true")
            activity.recyclerView?.adapter = activity.likeFavoriteAdapter
            Timber.d("切换到点赞收藏列表，adapter itemCount: ${activity.likeFavoriteAdapter?.itemCount}")
            activity.updateHeaderActionButtons()
        } else {
            Timber.e("获取点赞收藏列表失败: ${result.message}")
            toast(result.message ?: "获取失败")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        Timber.e("========== 获取点赞收藏列表失败 ==========")
        Timber.e("错误信息: ${throwable.message}", throwable)
        toast("获取失败，请稍后重试")
    }
}
