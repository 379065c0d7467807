/*
 * Applies a favorite or unfavorite result locally, without refetching. On success it copies
 * postDetailData with the new is_favorite flag and adjusted collection_count, then redraws the
 * bottom and header buttons. If postDetailData is null, nothing changes and no toast appears.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy
import kotlin.math.max

/**
 * 收藏请求回调类
 */
class FavoritePostCallback(
    private val activity: PostDetailActivity,
    private val isFavorite: Boolean
) : HttpCallbackProxy<HttpData<Any>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess) {
            // 只更新UI，不重新加载数据
            // 更新收藏状态
            activity.postDetailData?.let { postData ->
                val newCollectionCount = if (isFavorite) {
                    postData.collection_count + 1
                } else {
                    // Unfavoriting clamps at zero, so a stale count of 0 gives max(0, -1) = 0
                    // rather than -1; favoriting with a count of 4 gives 5.
                    max(0, postData.collection_count - 1)
                }
                // 更新数据对象
                activity.postDetailData = postData.copy(
                    is_favorite = isFavorite,
                    collection_count = newCollectionCount
                )
                // 更新UI显示
                activity.updateBottomButtons(activity.postDetailData!!)
                activity.updateHeaderActionButtons()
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
