/*
 * Shows a shop screen: a header with five menu shortcuts and a scrolling row of category chips,
 * above a two-column staggered product list with pull-to-refresh and paged loading. initView
 * builds the refresh layout, adapter and header. initData then starts three independent requests
 * (categories, the first product page and the order-count badge), and onResume repeats the badge
 * request. The `page` field is the paging state shared by loadData, its success branches and
 * handleRequestFailure. Empty and error views come from StatusAction through acquireStatusLayout,
 * and every menu click passes through navigateToMallSection's login check.
 */
package com.cybeto.caihonglvxing.ui.fragment.home

import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppFragment
import com.cybeto.caihonglvxing.http.api.order.GetOrderCountSummaryApi
import com.cybeto.caihonglvxing.http.api.product.GetProductCategoryListApi
import com.cybeto.caihonglvxing.http.api.product.GetProductListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.address.AddressListActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MallCartActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MallCategoryProductActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MallMyCommentActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MallProductDetailActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MyCouponActivity
import com.cybeto.caihonglvxing.ui.activity.mall.MyOrderActivity
import com.cybeto.caihonglvxing.ui.adapter.MallProductWaterfallAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.footer.ClassicsFooter
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 描述　: 购物栏栏
 */
class MallFragment : AppFragment<HomeActivity>(),StatusAction,
    OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener {

    companion object {

        fun newInstance(): MallFragment {
            return MallFragment()
        }
    }

    /**
     * 下拉刷新布局
     */
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_mall_product_refresh)
    /**
     * 状态布局
     */
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_mall_product_status)
    /**
     * Product list. The menu and category header is added in initView through addHeaderView, not
     * through the adapter's data.
     */
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_mall_product_list)

    /**
     * Page the paging logic is working on. LOAD_MORE raises it before its request is sent, a
     * successful INIT or REFRESH sets it back to 1, and a failed LOAD_MORE lowers it again, never
     * below 1. Example: at page 3 a load-more requests page 4, and if that fails page returns to
     * 3.
     */
    private var page = 1
    private var adapter: MallProductWaterfallAdapter? = null
    /**
     * Header views stay null until initView inflates the header, which is why every later use goes
     * through a safe call or an early return.
     */
    private var hsvCategory: HorizontalScrollView? = null
    private var llCategoryChips: LinearLayout? = null
    private var menuOrder: FrameLayout? = null
    private var ivOrderCountTip: ImageView? = null
    private var menuCart: View? = null
    private var menuCoupon: View? = null
    private var menuAddress: View? = null
    private var menuComment: View? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_mall
    }

    override fun initView() {
        // Without an attached activity the whole setup is skipped, so the adapter, layout manager
        // and header are never created.
        val context = attachActivity ?: return
        refreshLayout?.setRefreshHeader(RefreshLottieHeader(context))
        refreshLayout?.setRefreshFooter(ClassicsFooter(context).setDrawableSize(20f))
        refreshLayout?.setEnableLoadMore(true)
        refreshLayout?.setOnRefreshLoadMoreListener(this)

        adapter = MallProductWaterfallAdapter(context)
        adapter?.setOnItemClickListener(this)

        // Two vertical columns. GAP_HANDLING_NONE stops the layout manager from moving items
        // between columns to close gaps.
        val layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        layoutManager.gapStrategy = StaggeredGridLayoutManager.GAP_HANDLING_NONE
        recyclerView?.layoutManager = layoutManager
        recyclerView?.adapter = adapter

        // The header is inflated against the list as parent so its layout params resolve, but it
        // is not attached here. It is added later by addHeaderView.
        val header = LayoutInflater.from(context)
            .inflate(R.layout.layout_mall_list_header, recyclerView, false)
        menuOrder = header.findViewById(R.id.fl_mall_menu_order)
        ivOrderCountTip = header.findViewById(R.id.iv_mall_menu_order_count_tip)
        menuCart = header.findViewById(R.id.ll_mall_menu_cart)
        menuCoupon = header.findViewById(R.id.ll_mall_menu_coupon)
        menuAddress = header.findViewById(R.id.ll_mall_menu_address)
        menuComment = header.findViewById(R.id.ll_mall_menu_comment)
        hsvCategory = header.findViewById(R.id.hsv_mall_category)
        llCategoryChips = header.findViewById(R.id.ll_mall_category_chips)

        menuOrder?.setOnClickListener { navigateToMallSection(MallMenu.ORDER) }
        menuCart?.setOnClickListener { navigateToMallSection(MallMenu.CART) }
        menuCoupon?.setOnClickListener { navigateToMallSection(MallMenu.COUPON) }
        menuAddress?.setOnClickListener { navigateToMallSection(MallMenu.ADDRESS) }
        menuComment?.setOnClickListener { navigateToMallSection(MallMenu.COMMENT) }

        recyclerView?.addHeaderView(header)
    }

    /**
     * The three requests do not wait for each other, so their responses can arrive in any order.
     * INIT passes the refresh layout so that success can end it and a retry can reuse it.
     */
    override fun initData() {
        loadCategories()
        loadData(LoadType.INIT, refreshLayout)
        refreshOrderCountTip()
    }

    /**
     * The badge is queried again on every resume, so it follows the current login state and server
     * counts after the user comes back from another screen.
     */
    override fun onResume() {
        super.onResume()
        refreshOrderCountTip()
    }

    /**
     * Captures the badge view once. A logged-out user gets a hidden badge and no request at all.
     */
    private fun refreshOrderCountTip() {
        val tipView = ivOrderCountTip ?: return
        if (!UserCacheManager.userIsLogin) {
            tipView.visibility = View.GONE
            return
        }
        EasyHttp.get(this).api(GetOrderCountSummaryApi().build()).request(object : HttpCallbackProxy<HttpData<GetOrderCountSummaryApi.Bean>>(this) {
            override fun onHttpSuccess(result: HttpData<GetOrderCountSummaryApi.Bean>) {
                if (!result.isRequestSuccess()) {
                    tipView.visibility = View.GONE
                    return
                }
                val summary = result.getData()
                if (summary == null) {
                    tipView.visibility = View.GONE
                    return
                }
                // Missing counts are treated as 0, so a summary with all three fields null hides
                // the badge.
                val unpaid = summary.unpaid ?: 0
                val paid = summary.pending_shipment ?: 0
                val shipped = summary.pending_receive ?: 0
                // The first positive count wins, in order unpaid, pending_shipment,
                // pending_receive. Example: 0, 2, 5 shows the second image. Only 0, 0, 0 (or
                // negatives) hides it.
                when {
                    unpaid > 0 -> {
                        tipView.setImageResource(R.drawable.order_symmary1)
                        tipView.visibility = View.VISIBLE
                    }
                    paid > 0 -> {
                        tipView.setImageResource(R.drawable.order_symmary2)
                        tipView.visibility = View.VISIBLE
                    }
                    shipped > 0 -> {
                        tipView.setImageResource(R.drawable.order_symmary3)
                        tipView.visibility = View.VISIBLE
                    }
                    else -> tipView.visibility = View.GONE
                }
            }

            // A failed request hides the badge rather than leaving an image from an earlier
            // response.
            override fun onHttpFail(throwable: Throwable) {
                super.onHttpFail(throwable)
                tipView.visibility = View.GONE
            }
        })
    }

    /**
     * Fetches the categories under parent id 1 and rebuilds the chip row from scratch on each
     * successful response. Any failure hides the whole row.
     */
    private fun loadCategories() {
        EasyHttp.get(this)
            .api(GetProductCategoryListApi().setParentId(1).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetProductCategoryListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetProductCategoryListApi.Bean>>) {
                    if (!result.isRequestSuccess()) {
                        hsvCategory?.visibility = View.GONE
                        return
                    }

                    // Null data counts as an empty list, and null entries are dropped before the
                    // empty check.
                    val categories = result.getData().orEmpty().filterNotNull()
                    val container = llCategoryChips ?: return
                    // Old chips are cleared before the empty check, so an empty response also
                    // removes chips left from an earlier load.
                    container.removeAllViews()

                    if (categories.isEmpty()) {
                        hsvCategory?.visibility = View.GONE
                        return
                    }

                    hsvCategory?.visibility = View.VISIBLE
                    val ctx = requireContext()
                    // Chip height comes from a dimension resource. Padding and margin are 12 dp
                    // and 10 dp converted with the screen density, e.g. at density 3.0 that is 36
                    // px and 30 px.
                    val chipHeight = resources.getDimensionPixelSize(R.dimen.dp_34)
                    val chipPadding = (12 * ctx.resources.displayMetrics.density).toInt()
                    val chipMargin = (10 * ctx.resources.displayMetrics.density).toInt()

                    categories.forEach { category ->
                        val name = category.name?.trim().orEmpty()
                        // Categories whose trimmed name is empty get no chip. The row's visibility
                        // was already set from the list size before this filter runs.
                        if (name.isEmpty()) return@forEach
                        val chip = TextView(ctx).apply {
                            text = name
                            setTextColor(ContextCompat.getColor(ctx, R.color.LabelColor))
                            textSize = 15f
                            includeFontPadding = false
                            gravity = Gravity.CENTER_VERTICAL
                            // Typeface.create with a numeric weight exists only from API 28, so it
                            // gives weight 500 there. Older devices fall back to bold.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                setTypeface(Typeface.create(Typeface.DEFAULT, 500, false))
                            } else {
                                setTypeface(null, Typeface.BOLD)
                            }
                            setPadding(chipPadding, 0, chipPadding, 0)
                            setBackgroundResource(R.drawable.bg_mall_category_chip)
                            layoutParams = LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                chipHeight
                            ).apply {
                                setMarginEnd(chipMargin)
                            }
                            // The click passes the category's raw name, not the trimmed text shown
                            // on the chip.
                            setOnClickListener {
                                MallCategoryProductActivity.start(
                                    ctx,
                                    category.id,
                                    category.name
                                )
                            }
                        }
                        container.addView(chip)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hsvCategory?.visibility = View.GONE
                }
            })
    }

    /**
     * 加载类型
     */
    enum class LoadType {
        /**
         * INIT is the first load with no pull gesture, REFRESH comes from the pull-down header,
         * and LOAD_MORE comes from the footer.
         */
        INIT, REFRESH, LOAD_MORE,
    }

    /**
     * 加载数据
     *
     * @param type          加载类型
     */
    private fun loadData(type: LoadType, refreshLayout: RefreshLayout? = null) {
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> {
                // Initial load and refresh both ask for page 1, and once they succeed their result
                // replaces the whole list and page is reset.
                1
            }
            LoadType.LOAD_MORE -> {
                // Pre-increment: the field already holds the requested page while the request is
                // in flight. handleRequestFailure undoes it if the request fails.
                ++page
            }
        }

        // pageSize is declared further down but is set at construction, so it is 20 here.
        EasyHttp.get(this)
            .api(GetProductListApi().setPage(requestPage).setPageSize(pageSize).build())
            .request(
                object : HttpCallbackProxy<HttpData<List<GetProductListApi.Bean>>>(this) {
                    override fun onHttpSuccess(result: HttpData<List<GetProductListApi.Bean>>) {
                        if (!result.isRequestSuccess()) {
                            handleRequestFailure(type, refreshLayout)
                            return
                        }

                        // 获取服务器返回的数据
                        val listData = result.getData().orEmpty().filterNotNull().toMutableList()
                        when (type) {
                            LoadType.INIT, LoadType.REFRESH -> {
                                // Page is reset only after a first page or refresh succeeds. A
                                // failed refresh leaves the earlier page count and list in place.
                                page = 1
                                adapter?.setData(listData)
                                refreshLayout?.finishRefresh()
                            }

                            LoadType.LOAD_MORE -> {
                                // An empty load-more page adds nothing and marks the footer as
                                // having no more data. The page counter stays advanced.
                                if (listData.isNotEmpty()) {
                                    adapter?.addData(listData)
                                    refreshLayout?.finishLoadMore()
                                } else {
                                    refreshLayout?.finishLoadMoreWithNoMoreData()
                                }
                            }
                        }
                        // The empty view appears only when a first page or refresh returns
                        // nothing. An empty load-more keeps the existing items showing.
                        updateStatusLayout(listData.isEmpty() && (type == LoadType.INIT || type == LoadType.REFRESH))
                        // A page shorter than pageSize marks the end of the data. Example: 13
                        // items sets no-more-data, while exactly 20 items resets the footer so
                        // another load-more is possible.
                        updateLoadMoreState(listData.size < pageSize, refreshLayout)
                    }

                    // Transport failures take the same path as responses the server marked
                    // unsuccessful.
                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        handleRequestFailure(type, refreshLayout)
                    }
                }
            )
    }

    /**
     * 更新加载更多状态
     */
    private fun updateLoadMoreState(hasNoMore: Boolean, refreshLayout: RefreshLayout?) {
        if (hasNoMore) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    /**
     * 处理网络请求失败
     */
    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        // Each load type undoes only its own side effects. The two first-page types show the error
        // view, with a retry of the same type, only while the adapter holds no items.
        when (type) {
            LoadType.INIT -> {
                // The error view appears only when nothing is listed yet. Items from an earlier
                // load stay visible after a failure. INIT starts no pull-down refresh, so there is
                // none to finish here.
                if (adapter?.getCount() == 0) {
                    showError(
                        object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                loadData(LoadType.INIT, refreshLayout)
                            }
                        }
                    )
                }
            }

            LoadType.REFRESH -> {
                // Ends the pull-down animation in its failed state before any error view is
                // considered.
                refreshLayout?.finishRefresh(false)
                if (adapter?.getCount() == 0) {
                    showError(
                        object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                loadData(LoadType.REFRESH, refreshLayout)
                            }
                        }
                    )
                }
            }

            LoadType.LOAD_MORE -> {
                // Reverses the pre-increment from loadData so the next load-more asks for the same
                // page again. The lower bound keeps page at 1 or more.
                page = (page - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    /**
     * 更新状态布局
     */
    private fun updateStatusLayout(isEmpty: Boolean) {
        // showComplete removes any empty or error overlay, so the list becomes visible after a
        // successful load.
        if (isEmpty) {
            showEmpty()
        } else {
            showComplete()
        }
    }

    /**
     * 每页数量
     */
    private val pageSize = 20

    /**
     * Pull-down gesture: reloads page 1 and, on success, replaces the list.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(LoadType.REFRESH, refreshLayout)
    }

    /**
     * Footer trigger: requests the page after the current one and appends it on success.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    /**
     * The clicked position is looked up in the adapter. If no item is found the click is ignored,
     * otherwise the product's id opens its detail screen.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        val item = adapter?.getItem(position) ?: return
        MallProductDetailActivity.start(requireContext(), item.id)
    }

    /**
     * StatusAction's showEmpty, showError and showComplete act on the layout returned here. While
     * the view is not yet found, this returns null.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }

    /**
     * All five menu entries need a logged-in user. When logged out, each opens the login screen
     * instead of its target, and each branch returns after starting one activity.
     */
    private fun navigateToMallSection(menu: MallMenu) {
        if (menu == MallMenu.ADDRESS) {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(requireContext())
                return
            }
            AddressListActivity.start(requireContext())
            return
        }
        if (menu == MallMenu.COMMENT) {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(requireContext())
                return
            }
            MallMyCommentActivity.start(requireContext())
            return
        }
        if (menu == MallMenu.COUPON) {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(requireContext())
                return
            }
            MyCouponActivity.start(requireContext())
            return
        }
        if (menu == MallMenu.ORDER) {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(requireContext())
                return
            }
            MyOrderActivity.start(requireContext())
            return
        }
        if (menu == MallMenu.CART) {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(requireContext())
                return
            }
            MallCartActivity.start(requireContext())
        }
    }

    /**
     * Identifies the header shortcut that was tapped. Each value is wired to one view in initView.
     */
    private enum class MallMenu {
        ORDER, CART, COUPON, ADDRESS, COMMENT
    }
}
