/*
 * Shows the products of one category, passed in by id and name through start, as a two-column
 * staggered grid that pages through the product list API. initView reads the extras, finishes
 * early for a non-positive id and wires the refresh layout and adapter. initData then fires the
 * first INIT load. Pull-to-refresh and load-more both go through loadData, which shares the page
 * counter with handleRequestFailure. Each response then decides whether the status layout shows
 * the list or the empty view, and whether more pages may be loaded.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.product.GetProductListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.MallProductWaterfallAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 分类对应的商品列表页。
 *
 * 双列瀑布流展示，按分类 ID 分页拉取数据。
 */
class MallCategoryProductActivity : AppActivity(),
    OnRefreshLoadMoreListener,
    StatusAction,
    BaseAdapter.OnItemClickListener {

    companion object {

        private const val EXTRA_CATEGORY_ID = "extra_mall_category_id"
        private const val EXTRA_CATEGORY_NAME = "extra_mall_category_name"

        /**
         * A null categoryName is sent as an empty string, which initView then replaces with the
         * default title.
         */
        fun start(
            context: Context,
            categoryId: Int,
            categoryName: String?
        ) {
            val intent = Intent(context, MallCategoryProductActivity::class.java)
            intent.putExtra(EXTRA_CATEGORY_ID, categoryId)
            intent.putExtra(EXTRA_CATEGORY_NAME, categoryName.orEmpty())
            context.startActivity(intent)
        }
    }

    /**
     * INIT and REFRESH both request page 1 and differ only in failure handling: REFRESH also ends
     * the pull animation, and each retries with its own type.
     */
    private enum class LoadType {
        INIT,
        REFRESH,
        LOAD_MORE
    }

    private val recyclerListView: RecyclerView? by lazy {
        findViewById(R.id.rv_mall_category_product_list)
    }
    private val smartRefreshLayout: SmartRefreshLayout? by lazy {
        findViewById(R.id.srl_mall_category_product_refresh)
    }
    private val statusLayoutView: StatusLayout? by lazy {
        findViewById(R.id.sl_mall_category_product_status)
    }

    private var adapter: MallProductWaterfallAdapter? = null
    private var categoryId = 0
    /**
     * The last page requested or loaded; it only moves forward on LOAD_MORE and goes back to 1
     * after any successful first-page load.
     */
    private var page = 1
    private val pageSize = 20

    override fun getLayoutId(): Int = R.layout.activity_mall_category_product

    override fun initView() {
        // A missing extra gives 0, which the check below treats as invalid.
        categoryId = intent.getIntExtra(EXTRA_CATEGORY_ID, 0)
        val categoryName = intent.getStringExtra(EXTRA_CATEGORY_NAME).orEmpty()
        setTitle(categoryName.ifBlank { getString(R.string.mall_category_product_title) })

        // The activity is finished before any view setup, so adapter and listeners stay unset for
        // an invalid id.
        if (categoryId <= 0) {
            finish()
            return
        }

        smartRefreshLayout?.apply {
            setRefreshHeader(RefreshLottieHeader(this@MallCategoryProductActivity))
            setRefreshFooter(ClassicsFooter(this@MallCategoryProductActivity).setDrawableSize(20f))
            setEnableLoadMore(true)
            setOnRefreshLoadMoreListener(this@MallCategoryProductActivity)
        }

        adapter = MallProductWaterfallAdapter(context).apply {
            setOnItemClickListener(this@MallCategoryProductActivity)
        }
        // GAP_HANDLING_NONE stops the staggered grid from moving items between columns to close
        // gaps after scrolling.
        recyclerListView?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL).apply {
            gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        }
        recyclerListView?.adapter = adapter
    }

    override fun initData() {
        // The id check is repeated here so that no request is sent when initView has already
        // finished the activity.
        if (categoryId <= 0) {
            return
        }

        // Passing the refresh layout lets the success path call finishRefresh and set the
        // no-more-data state after the first load too.
        loadData(LoadType.INIT, smartRefreshLayout)
    }

    private fun loadData(
        type: LoadType,
        refreshLayout: RefreshLayout? = null
    ) {
        // Load-more advances the page before the request is sent and a failed one rolls it back in
        // handleRequestFailure, so the pages requested stay contiguous. A refresh resets it to 1
        // only once it succeeds.
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> 1
            LoadType.LOAD_MORE -> ++page
        }

        EasyHttp.get(this)
            .api(
                GetProductListApi()
                    .setCategoryId(categoryId)
                    .setPage(requestPage)
                    .setPageSize(pageSize)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetProductListApi.Bean?>?>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetProductListApi.Bean?>?>) {
                    // A response the server marks as unsuccessful is handled exactly like a
                    // network failure, including the page rollback for LOAD_MORE.
                    if (!result.isRequestSuccess) {
                        handleRequestFailure(type, refreshLayout)
                        return
                    }

                    // Null entries are dropped and a null list becomes empty, so the counts below
                    // refer only to real products.
                    val products = result.data?.filterNotNull().orEmpty()
                    when (type) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            page = 1
                            adapter?.setData(products)
                            refreshLayout?.finishRefresh()
                        }
                        LoadType.LOAD_MORE -> {
                            if (products.isNotEmpty()) {
                                adapter?.addData(products)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }

                    // The empty view only replaces the list when a first page comes back empty; an
                    // empty later page keeps the items already shown.
                    updateStatusLayout(products.isEmpty() && type != LoadType.LOAD_MORE)
                    // With pageSize 20, a page of 12 items turns off further loading, while a full
                    // page of 20 re-enables it. An empty load-more page reaches the no-more-data
                    // state both here and above.
                    updateLoadMoreState(products.size < pageSize, refreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, refreshLayout)
                }
            })
    }

    private fun updateLoadMoreState(
        hasNoMore: Boolean,
        refreshLayout: RefreshLayout?
    ) {
        if (hasNoMore) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    private fun handleRequestFailure(
        type: LoadType,
        refreshLayout: RefreshLayout?
    ) {
        when (type) {
            LoadType.INIT -> {
                // A failed first load only shows the error view when nothing is listed yet; its
                // retry starts another INIT load.
                if (adapter?.getCount() == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.INIT, refreshLayout)
                        }
                    })
                }
            }

            LoadType.REFRESH -> {
                refreshLayout?.finishRefresh(false)
                // If earlier items are still shown, a failed refresh keeps them and only the
                // refresh header reports failure.
                if (adapter?.getCount() == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.REFRESH, refreshLayout)
                        }
                    })
                }
            }

            LoadType.LOAD_MORE -> {
                // Undoes the increment made for this request, e.g. a failed request for page 3
                // puts page back to 2; it never goes below 1.
                page = (page - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    /**
     * This is called only after a successful response; failures use showError instead.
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

    /**
     * A position without an item does nothing; otherwise the product id opens the detail page.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.getItem(position)?.let { product ->
            MallProductDetailActivity.start(this, product.id)
        }
    }

    /**
     * Gives StatusAction the layout it uses for the empty, error and complete states.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayoutView
}
