/*
 * Shows the user's favorited posts as a paged, pull-to-refresh list built on DynamicAdapter.
 * initView wires the adapter, avatar clicks and the refresh/load-more listener. initData then
 * starts a refresh, which fetches page 1 and replaces the list. onLoadMore fetches the next page
 * and appends it. The page field is shared by both callbacks and mirrored into the adapter. The
 * status layout switches to empty or error only when the adapter has nothing to show.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.api.user.GetMyFavoriteApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.DynamicAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 我的收藏页面
 */
class MyFavoriteActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener, StatusAction {

    /**
     * Holds the last page requested; onLoadMore raises it before the request completes, and a
     * successful refresh resets it to 1.
     */
    private var page = 1
    private var adapter: DynamicAdapter? = null

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_favorite_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_favorite_list)

    override fun getLayoutId(): Int = R.layout.activity_my_favorite

    override fun initView() {
        adapter = DynamicAdapter(this).apply {
            setOnItemClickListener(this@MyFavoriteActivity)
        }

        adapter?.setOnAvatarClickListener(object : DynamicAdapter.OnAvatarClickListener {
            override fun onAvatarClick(userId: String) {
                OtherProfileActivity.start(this@MyFavoriteActivity, userId)
            }
        })

        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // autoRefresh reaches onRefresh through the listener registered in initView, so initView
        // must have run first.
        refreshLayout?.autoRefresh()
    }

    /**
     * Always requests page 1 and replaces the adapter data; page is reset only on success, so a
     * failed refresh leaves the paging position unchanged.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        EasyHttp.get(this)
            .api(GetMyFavoriteApi().setPage(1).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        val data = result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                        adapter?.setData(data)
                        page = 1
                        adapter?.setPageNumber(page)
                        refreshLayout.finishRefresh()
                        if (data.isEmpty()) {
                            showEmpty()
                        } else {
                            showComplete()
                        }
                        // A page shorter than 20 items ends paging: 12 items disables load-more,
                        // while exactly 20 re-enables it through resetNoMoreData.
                        if (data.size < 20) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            refreshLayout.resetNoMoreData()
                        }
                    } else {
                        // The error view appears only when the list is empty, so items already
                        // shown stay visible after a failed refresh; retry reruns onRefresh with
                        // the same layout.
                        refreshLayout.finishRefresh(false)
                        adapter?.let {
                            if (it.count == 0) {
                                showError(object : StatusLayout.OnRetryListener {
                                    override fun onRetry(layout: StatusLayout) {
                                        onRefresh(refreshLayout)
                                    }
                                })
                            }
                        }
                    }
                }

                override fun onHttpFail(e: Throwable) {
                    super.onHttpFail(e)
                    refreshLayout.finishRefresh(false)
                    adapter?.let {
                        // Same handling as a failed response: existing items are kept, and an
                        // empty list gets a retrying error view.
                        if (it.count == 0) {
                            showError(object : StatusLayout.OnRetryListener {
                                override fun onRetry(layout: StatusLayout) {
                                    onRefresh(refreshLayout)
                                }
                            })
                        }
                    }
                }
            })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // Incremented before the request so the next page is fetched. Both failure paths decrement
        // it, so a retry asks for the same page; for example, page 1 becomes 2, the request fails,
        // and page returns to 1.
        page++
        EasyHttp.get(this)
            .api(GetMyFavoriteApi().setPage(page).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetDynamicListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetDynamicListApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        val data = result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                        // An empty page marks the end without touching the adapter, and page keeps
                        // its incremented value.
                        if (data.isNotEmpty()) {
                            adapter?.addData(data)
                            adapter?.setPageNumber(page)
                            refreshLayout.finishLoadMore()
                        } else {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                        // A short, non-empty page (for example 7 items) is appended and finished
                        // normally, then also flagged as having no more data.
                        if (data.size < 20) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        page--
                        refreshLayout.finishLoadMore(false)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    page--
                    refreshLayout.finishLoadMore(false)
                }
            })
    }

    /**
     * Item ids are strings; any id that does not parse as an Int opens nothing.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.getItem(position)?.let { dynamic ->
            try {
                val dynamicId = dynamic.id.toInt()
                PostDetailActivity.start(this, dynamicId)
            } catch (e: NumberFormatException) {
                // ID转换失败，不跳转
            }
        }
    }

    /**
     * Gives StatusAction the layout behind showEmpty, showError and showComplete.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayout
}
