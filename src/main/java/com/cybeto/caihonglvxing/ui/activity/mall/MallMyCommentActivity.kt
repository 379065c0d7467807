/*
 * Shows the comment list from GetOrderMyCommentsApi as a paged list that pull-down resets and
 * pull-up extends. initView attaches the adapter and registers the activity as the refresh and
 * load-more listener. initData then sends the first request. Every request goes through loadData,
 * where the LoadType picks the page to ask for and whether the adapter is replaced or appended to.
 * The page field is shared state: load-more raises it before the request, a failure rolls it back,
 * and a first-page success resets it to 1.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.GetOrderMyCommentsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.MallMyCommentAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * @desc : 《我的评论》页，分页拉取我的评价列表，支持下拉刷新和上拉加载更多。
 */
class MallMyCommentActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, MallMyCommentActivity::class.java))
        }
    }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_mall_my_comment_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_mall_my_comment_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_mall_my_comment_list)

    private var adapter: MallMyCommentAdapter? = null
    /**
     * Last page number in use, starting at 1. Load-more increments it before sending the request,
     * so it already holds the new page number while that request is in flight.
     */
    private var page: Int = 1
    /**
     * Also the end-of-list threshold: a response with fewer than 20 items switches the footer to
     * no-more-data.
     */
    private val pageSize: Int = 20

    /**
     * INIT and REFRESH both fetch page 1 and replace the list, while LOAD_MORE appends; INIT and
     * REFRESH differ only in how a failure is handled.
     */
    private enum class LoadType { INIT, REFRESH, LOAD_MORE }

    override fun getLayoutId(): Int = R.layout.activity_mall_my_comment

    override fun initView() {
        setTitle(R.string.mall_my_comment_title)
        val mallAdapter = MallMyCommentAdapter(this)
        adapter = mallAdapter
        recyclerView?.adapter = mallAdapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(LoadType.INIT, refreshLayout)
    }

    /**
     * layout is the widget whose refresh or load-more animation is finished when the reply
     * arrives; if it is null, only the list and status view change. Example: with page = 2,
     * LOAD_MORE requests page 3 and leaves page at 3, and a failure drops it back to 2.
     */
    private fun loadData(type: LoadType, layout: RefreshLayout? = null) {
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> 1
            LoadType.LOAD_MORE -> ++page
        }
        EasyHttp.get(this)
            .api(GetOrderMyCommentsApi().setPage(requestPage).setPageSize(pageSize).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetOrderMyCommentsApi.Bean?>?>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetOrderMyCommentsApi.Bean?>?>) {
                    // A reply the server marks as unsuccessful is handled the same way as a
                    // transport failure.
                    if (!result.isRequestSuccess) {
                        //失败需要调用handleRequestFailure，分页相关的page--操作会在它里面处理
                        handleRequestFailure(type, layout)
                        return
                    }
                    // Null entries are dropped and a null list becomes empty, so the size checks
                    // below count only usable items.
                    val data = result.getData()?.filterNotNull() ?: ArrayList()
                    when (type) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            // A refresh restarts paging, so the next load-more asks for page 2.
                            page = 1
                            adapter?.setData(data)
                            layout?.finishRefresh()
                        }
                        LoadType.LOAD_MORE -> {
                            if (data.isNotEmpty()) {
                                adapter?.addData(data)
                                layout?.finishLoadMore()
                            } else {
                                // An empty page means the previous page was the last one; this
                                // call also finishes the pending load-more.
                                layout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                    // The empty view appears only when page 1 itself is empty; an empty later page
                    // leaves the existing list visible.
                    updateStatusLayout(data.isEmpty() && (type == LoadType.INIT || type == LoadType.REFRESH))
                    // Runs for every load type. For example, 20 items keeps load-more open and 7
                    // items closes it. After a refresh, this also reopens a footer that was
                    // earlier marked no-more-data.
                    updateLoadMoreState(data.size < pageSize, layout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    // super runs first so the proxy's default failure handling still happens
                    // before the page and view rollback.
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, layout)
                }
            })
    }

    /** 加载更多时, 根据数据长度决定是否关闭 */
    private fun updateLoadMoreState(hasNoMore: Boolean, layout: RefreshLayout?) {
        if (hasNoMore) layout?.finishLoadMoreWithNoMoreData() else layout?.resetNoMoreData()
    }

    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        when (type) {
            // The first load has no pull-down to finish, so only the status view is handled.
            LoadType.INIT -> {
                // 列表为空时才显示错误页，已有数据则保留
                if (adapter?.count == 0) {
                    // Retry repeats the same load type with the same layout, so a retried load
                    // still finishes that layout's animation.
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.INIT, refreshLayout)
                        }
                    })
                }
            }
            LoadType.REFRESH -> {
                // false ends the pull-down animation as failed, and items already shown stay in
                // place.
                refreshLayout?.finishRefresh(false)
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.REFRESH, refreshLayout)
                        }
                    })
                }
            }
            LoadType.LOAD_MORE -> {
                // Undoes the increment made in loadData; maxOf keeps page from dropping below 1.
                page = maxOf(1, page-1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    private fun updateStatusLayout(isEmpty: Boolean) {
        if (isEmpty) showEmpty() else showComplete()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(LoadType.REFRESH, refreshLayout)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    override fun acquireStatusLayout(): StatusLayout? = statusLayout
}
