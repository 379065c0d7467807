/*
 * Applies a page of posts either as a fresh list or as extra rows, and settles the refresh layout
 * to match. isLoadMore is fixed when the callback is made and picks the branch. The activity's
 * page counter is reset to 1 on refresh and stepped back by one on a failed load-more.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.view.View
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 加载动态列表回调
 */
class LoadPostListCallback(
    private val activity: OtherProfileActivity,
    private val isLoadMore: Boolean
) : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(activity) {

    override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
        // A null list counts as an empty one, which is handled below.
        val posts = result.data?.toMutableList() ?: mutableListOf()
        if (isLoadMore) {
            // An empty load-more page leaves the list untouched and marks that no more data is
            // left.
            if (posts.isNotEmpty()) {
                activity.postAdapter.addData(posts)
                activity.refreshLayout?.finishLoadMore()
            } else {
                activity.refreshLayout?.finishLoadMoreWithNoMoreData()
            }
        } else {
            activity.page = 1
            activity.postAdapter.setData(posts)
            activity.refreshLayout?.finishRefresh()

            // Only a refresh toggles the empty view, so after a load-more it still reflects the
            // last refresh.
            if (posts.isEmpty()) {
                activity.layoutEmptyPosts?.visibility = View.VISIBLE
                activity.rvPosts?.visibility = View.GONE
            } else {
                activity.layoutEmptyPosts?.visibility = View.GONE
                activity.rvPosts?.visibility = View.VISIBLE
            }
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        if (isLoadMore) {
            // For example, a failed load of page 3 leaves page at 2. The base proxy sees the
            // failure first.
            activity.page--
            activity.refreshLayout?.finishLoadMore(false)
        } else {
            activity.refreshLayout?.finishRefresh(false)
        }
    }
}
