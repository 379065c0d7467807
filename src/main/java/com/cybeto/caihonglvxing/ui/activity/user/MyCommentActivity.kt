/*
 * Shows the list from GetMyCommentApi in pages, with pull-to-refresh, load-more and a status
 * layout for the empty and error states; tapping a row opens its post. Every load goes through
 * loadData with a LoadType: INIT from initData, and REFRESH and LOAD_MORE from the refresh
 * layout's callbacks. loadData and handleRequestFailure share the page counter, which LOAD_MORE
 * raises before the request and the failure path lowers again. StatusAction works through
 * acquireStatusLayout, so showEmpty, showError and showComplete all act on sl_status.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.user.GetMyCommentApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.MyCommentAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class MyCommentActivity : AppActivity(), OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener, StatusAction {

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)
    /**
     * INIT loads are also given this layout, so their success and failure handling can finish it
     * as a refresh does.
     */
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_comment_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_comment_list)

    private var adapter: MyCommentAdapter? = null
    /**
     * This is the last page requested. INIT and REFRESH set it to 1 once they succeed, and
     * LOAD_MORE raises it before the request is sent.
     */
    private var page = 1

    override fun getLayoutId(): Int = R.layout.activity_my_comment

    override fun initView() {
        adapter = MyCommentAdapter(this)
        adapter?.setOnItemClickListener(this)
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // INIT passes the activity's own refresh layout, since no refresh callback supplies one
        // here.
        loadData(LoadType.INIT, refreshLayout)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(LoadType.REFRESH, refreshLayout)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // Opens the post detail for the tapped row's post_id; the lambda's value is the whole row.
        adapter?.getItem(position)?.let { postId ->
            PostDetailActivity.start(this, postId.post_id)
        }
    }

    /**
     * 加载数据
     * @param loadType 加载类型
     * @param refreshLayout 刷新布局，用于刷新类型的加载
     */
    private fun loadData(loadType: LoadType, refreshLayout: RefreshLayout? = null) {
        // 根据加载类型调整页码
        val requestPage = when (loadType) {
            // INIT and REFRESH both start over from page 1.
            LoadType.INIT, LoadType.REFRESH -> 1
            // Raised before sending, so page already names the page being loaded. Example: after
            // page 1, a load-more raises page to 2 and requests 2; if that fails,
            // handleRequestFailure lowers it back to 1, so the next load-more asks for 2 again.
            LoadType.LOAD_MORE -> ++page
        }

        EasyHttp.get(this)
            .api(GetMyCommentApi().setPage(requestPage).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetMyCommentApi.Bean?>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetMyCommentApi.Bean?>>) {
                    // An unsuccessful response is handled like a transport failure, which for
                    // LOAD_MORE includes stepping page back.
                    if (!result.isRequestSuccess) {
                        handleRequestFailure(loadType, refreshLayout)
                        return
                    }

                    // 安全地处理返回的数据，过滤掉可能的 null 元素
                    val myCommentList = result.data?.filterNotNullTo(mutableListOf()) ?: mutableListOf() // 使用空列表表示无数据

                    // 根据加载类型更新 UI
                    when (loadType) {
                        // Both replace the rows and reset the adapter's page number to 1; INIT
                        // also finishes the refresh layout even though no pull started it.
                        LoadType.INIT, LoadType.REFRESH -> {
                            page = 1
                            adapter?.setData(myCommentList)
                            adapter?.setPageNumber(page)
                            refreshLayout?.finishRefresh()
                        }
                        LoadType.LOAD_MORE -> {
                            // An empty page appends nothing and stops further load-more.
                            if (myCommentList.isNotEmpty()) {
                                adapter?.addData(myCommentList)
                                adapter?.setPageNumber(page)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }

                    // 更新页面状态：是否显示空布局
                    val isEmpty = myCommentList.isEmpty() && loadType != LoadType.LOAD_MORE
                    // LOAD_MORE never shows the empty state, so rows already loaded stay visible
                    // after an empty page.
                    updateStatusLayout(isEmpty)

                    // 如果返回的数据少于预期，通常意味着没有更多数据了
                    // 此处假设每页20条数据，如果不足则禁用加载更多
                    val pageSize = 20
                    // Runs after the branch above, so it decides the footer's final state.
                    // Example: a page of 12 rows gives hasNoMore true and stops load-more; a page
                    // of 20 calls resetNoMoreData, which reopens load-more, also after a REFRESH
                    // that follows an earlier end of data.
                    val hasNoMore = myCommentList.size < pageSize
                    updateLoadMoreState(hasNoMore, refreshLayout)
                }

                // Transport errors take the same path as unsuccessful responses.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    handleRequestFailure(loadType, refreshLayout)
                }

                override fun onHttpEnd(api: IRequestApi) {
                    super.onHttpEnd(api)
                }
            })
    }

    /**
     * 根据加载类型处理请求失败的情况
     */
    private fun handleRequestFailure(loadType: LoadType, refreshLayout: RefreshLayout?) {
        // INIT and REFRESH show the error state with a retry only while the adapter holds no rows;
        // when rows are present the old list stays, and only REFRESH marks its header as failed. A
        // retry repeats the same LoadType with the same refreshLayout, so a REFRESH retry again
        // resets to page 1.
        when (loadType) {
            LoadType.INIT -> {
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.INIT, refreshLayout)
                        }
                    })
                }
            }
            LoadType.REFRESH -> {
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
                // A failed load-more marks the load as failed and steps the page back, and the
                // loaded rows stay.
                page--
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    /**
     * 更新状态布局
     */
    fun updateStatusLayout(isEmpty: Boolean) {
        // showEmpty and showComplete act on the layout returned by acquireStatusLayout.
        if (isEmpty) {
            showEmpty()
        } else {
            showComplete()
        }
    }

    /**
     * 更新加载更多状态
     */
    fun updateLoadMoreState(hasNoMore: Boolean, refreshLayout: RefreshLayout?) {
        // resetNoMoreData lets load-more run again after an earlier no-more-data state; true stops
        // the footer from loading further pages.
        if (hasNoMore) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    /**
     * StatusAction's show methods draw on this view, so showEmpty, showError and showComplete
     * replace or reveal the list inside sl_status.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }

    /**
     * 加载类型枚举
     */
    private enum class LoadType {
        INIT,        // 首次加载
        REFRESH,     // 下拉刷新
        LOAD_MORE    // 上拉加载更多
    }
}
