/*
 * Shows a paged list of comments for one product, fetched over HTTP into a list adapter, with
 * pull-to-refresh and load-more driven by the refresh layout. The product id comes in as an Intent
 * extra set by start. initData closes the screen when the id is not positive; otherwise it runs
 * the first load. Every load goes through loadData, which picks the page number from its LoadType
 * and either replaces or appends adapter data. Failures go to handleRequestFailure. The page field
 * is shared between the two: load-more raises it before the request, and a failed load-more lowers
 * it again.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.product.GetProductCommentsApi
import com.cybeto.caihonglvxing.http.api.product.GetProductDetailApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.MallProductCommentsAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class MallProductCommentsActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {

        private const val EXTRA_PRODUCT_ID: String = "extra_mall_product_comments_product_id"

        /**
         * Opens the comments screen for one product; an id of zero or less makes the screen finish
         * straight away in initData.
         */
        fun start(context: Context, productId: Int) {
            val intent = Intent(context, MallProductCommentsActivity::class.java)
            intent.putExtra(EXTRA_PRODUCT_ID, productId)
            context.startActivity(intent)
        }
    }

    /**
     * Decides which page is requested and how results and failures are handled: INIT and REFRESH
     * ask for page 1 and replace the list, while LOAD_MORE asks for the next page and appends to
     * it.
     */
    private enum class LoadType {
        INIT,
        REFRESH,
        LOAD_MORE
    }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_mall_product_comments_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_mall_product_comments_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_mall_product_comments_list)

    private var adapter: MallProductCommentsAdapter? = null
    private var productId = 0
    /**
     * Last page requested or loaded; it is reset to 1 after a successful first load or refresh.
     */
    private var page = 1
    private val pageSize = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_mall_product_comments
    }

    override fun initView() {
        // A missing extra gives 0, which initData rejects.
        productId = intent.getIntExtra(EXTRA_PRODUCT_ID, 0)
        setTitle(R.string.mall_product_comments_title)

        adapter = MallProductCommentsAdapter(this)
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        if (productId <= 0) {
            finish()
            return
        }
        // The refresh layout is passed so that the first load also sets the no-more-data state.
        loadData(LoadType.INIT, refreshLayout)
    }

    private fun loadData(type: LoadType, refreshLayout: RefreshLayout? = null) {
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> 1
            // Pre-increment: with page at 1 the request asks for page 2 and page stays 2 unless
            // the request fails.
            LoadType.LOAD_MORE -> ++page
        }

        EasyHttp.get(this)
            .api(
                GetProductCommentsApi()
                    .setProductId(productId)
                    .setPage(requestPage)
                    .setPageSize(pageSize)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetProductDetailApi.ProductComment>>>(this) {

                override fun onHttpSuccess(result: HttpData<List<GetProductDetailApi.ProductComment>>) {
                    if (!result.isRequestSuccess()) {
                        handleRequestFailure(type, refreshLayout)
                        return
                    }

                    val data = result.getData()
                    // Null data becomes an empty list and null entries are dropped, so the size
                    // checks below count only real comments.
                    val safeData = data?.filterNotNullTo(ArrayList()) ?: ArrayList()

                    when (type) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            page = 1
                            adapter?.setData(safeData)
                            refreshLayout?.finishRefresh()
                        }

                        LoadType.LOAD_MORE -> {
                            // An empty page marks the end of the list; the counter keeps its
                            // advanced value.
                            if (safeData.isNotEmpty()) {
                                adapter?.addData(safeData)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }

                    // The empty view shows only when the first page is empty; an empty load-more
                    // keeps the existing list visible.
                    updateStatusLayout(safeData.isEmpty() && (type == LoadType.INIT || type == LoadType.REFRESH))
                    // A short page ends paging. For example, 12 comments with pageSize 20 turns
                    // load-more off, while exactly 20 keeps it on, so the next load-more may come
                    // back empty.
                    updateLoadMoreState(hasNoMore = safeData.size < pageSize, refreshLayout = refreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, refreshLayout)
                }
            })
    }

    private fun updateLoadMoreState(hasNoMore: Boolean, refreshLayout: RefreshLayout?) {
        if (hasNoMore) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        when (type) {
            LoadType.INIT -> {
                // The error view appears only while the list is empty; otherwise a failure leaves
                // the shown comments in place.
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            // The retry passes the activity's own refresh layout rather than the
                            // method parameter.
                            loadData(LoadType.INIT, this@MallProductCommentsActivity.refreshLayout)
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
                // Undoes the increment made in loadData so that the next load-more asks for the
                // same page again, never going below 1.
                page = (page - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    /**
     * Switches between the empty view and the content through StatusAction.
     */
    private fun updateStatusLayout(isEmpty: Boolean) {
        if (isEmpty) {
            showEmpty()
        } else {
            showComplete()
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(LoadType.REFRESH, refreshLayout)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }
}
