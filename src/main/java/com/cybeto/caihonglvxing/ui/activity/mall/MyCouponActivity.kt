/*
 * Shows the user's coupons as a paged list split across three status tabs, and can also act as a
 * picker that returns one coupon as JSON to its caller. Tab clicks, pull-to-refresh, load-more and
 * a refresh flag checked on resume all lead into loadData. loadData requests a page for
 * currentStatus and then either replaces or appends the adapter rows. The shared page and
 * currentStatus fields decide what gets fetched: page is advanced before a load-more request and
 * rolled back if that request fails. The status layout then shows empty, error or content,
 * depending on the outcome and on whether the adapter already has rows.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.MyCouponAdapter
import com.cybeto.caihonglvxing.util.CouponRefreshCoordinator
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 *    我的优惠券
 */
class MyCouponActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {
        /**
         * Boolean extra that switches on picker mode; in that mode the reply carries the chosen
         * coupon under EXTRA_SELECTED_COUPON_JSON.
         */
        const val EXTRA_SELECT_FOR_RESULT = "extra_my_coupon_select_for_result"
        const val EXTRA_SELECTED_COUPON_JSON = "extra_my_coupon_selected_json"

        fun start(context: Context) {
            context.startActivity(Intent(context, MyCouponActivity::class.java))
        }

        /**
         * Starts picker mode; the caller should launch it for a result and read
         * EXTRA_SELECTED_COUPON_JSON from a RESULT_OK reply.
         */
        fun createIntentForSelect(context: Context): Intent =
            Intent(context, MyCouponActivity::class.java).putExtra(EXTRA_SELECT_FOR_RESULT, true)
    }

    /**
     * INIT and REFRESH both request page 1 and replace the rows, while LOAD_MORE requests the next
     * page and appends it. On failure, only REFRESH finishes the refresh header, and only
     * LOAD_MORE rolls back page.
     */
    private enum class LoadType { INIT, REFRESH, LOAD_MORE }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_my_coupon_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_coupon_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_coupon_list)
    private val tvTabUnused: TextView? by lazyFindViewById(R.id.tv_my_coupon_tab_unused)
    private val tvTabUsed: TextView? by lazyFindViewById(R.id.tv_my_coupon_tab_used)
    private val tvTabExpired: TextView? by lazyFindViewById(R.id.tv_my_coupon_tab_expired)

    private var adapter: MyCouponAdapter? = null
    /**
     * Sent as the status query value: 0 for the unused tab, 1 for used, 2 for expired, matching
     * the click handlers in initView.
     */
    private var currentStatus = 0
    /**
     * Number of the latest page requested; loadData raises it before a load-more request goes out.
     */
    private var page = 1
    private val pageSize = 20

    private val selectForResult: Boolean by lazy {
        intent.getBooleanExtra(EXTRA_SELECT_FOR_RESULT, false)
    }

    override fun getLayoutId(): Int = R.layout.activity_my_coupon

    override fun initView() {

        adapter = MyCouponAdapter(this).apply {
            if (selectForResult) {
                // Only in picker mode is the use action replaced: the bean is serialized with the
                // shared Gson, returned as RESULT_OK, and the screen closes.
                onUseCouponClick = { bean ->
                    val json = GsonFactory.getSingletonGson().toJson(bean)
                    setResult(RESULT_OK, Intent().putExtra(EXTRA_SELECTED_COUPON_JSON, json))
                    finish()
                }
            }
        }
        recyclerView?.adapter = adapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
        tvTabUnused?.setOnClickListener { onTabSelected(0) }
        tvTabUsed?.setOnClickListener { onTabSelected(1) }
        tvTabExpired?.setOnClickListener { onTabSelected(2) }
        // Styles tab 0 so the highlight matches the default currentStatus of 0.
        updateTabStyle(0)
    }

    override fun initData() {
        loadData(LoadType.INIT, refreshLayout)
    }

    override fun onResume() {
        super.onResume()
        // Reloads page 1 only when the coordinator reports a pending refresh; otherwise returning
        // to this screen keeps the current list.
        if (CouponRefreshCoordinator.consumeMyCouponRefresh()) {
            loadData(LoadType.REFRESH, refreshLayout)
        }
    }

    private fun onTabSelected(status: Int) {
        currentStatus = status
        updateTabStyle(status)
        page = 1
        // Clearing the rows and the no-more-data footer before the request means a new tab never
        // shows the previous tab's coupons or a stale end-of-list state.
        adapter?.clearData()
        refreshLayout?.resetNoMoreData()
        showLoading()
        loadData(LoadType.REFRESH, refreshLayout)
    }

    private fun updateTabStyle(selectedStatus: Int) {
        // Pairs each tab with its status index; the selected one gets LabelColor, bold and 16sp,
        // and the others get the secondary color, normal weight and 15sp.
        listOf(tvTabUnused to 0, tvTabUsed to 1, tvTabExpired to 2).forEach { (tab, st) ->
            tab?.apply {
                val sel = st == selectedStatus
                setTextColor(
                    ContextCompat.getColor(this@MyCouponActivity, if (sel) R.color.LabelColor else R.color.text_color_secondary)
                )
                setTypeface(Typeface.create(Typeface.DEFAULT, if (sel) Typeface.BOLD else Typeface.NORMAL))
                textSize = if (sel) 16f else 15f
            }
        }
    }

    private fun loadData(type: LoadType, refreshLayout: RefreshLayout? = null) {
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> 1
            // Pre-increment: with page at 1 this requests page 2 and leaves page at 2;
            // handleRequestFailure undoes it if the call fails.
            LoadType.LOAD_MORE -> ++page
        }
        EasyHttp.get(this)
            .api(
                GetCouponPublicApi()
                    .setPage(requestPage)
                    .setPageSize(pageSize)
                    .setStatus(currentStatus)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetCouponPublicApi.Bean>>>(this@MyCouponActivity) {
                override fun onHttpSuccess(result: HttpData<List<GetCouponPublicApi.Bean>>) {
                    // A delivered response that reports failure is handled the same way as a
                    // network error.
                    if (!result.isRequestSuccess) {
                        handleRequestFailure(type, refreshLayout)
                        return
                    }
                    // A null data field becomes an empty list, and null entries are dropped.
                    val list = result.data?.filterNotNull() ?: emptyList()
                    when (type) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            // Resetting the counter makes the next load-more ask for page 2.
                            page = 1
                            adapter?.setData(list)
                            refreshLayout?.finishRefresh()
                        }
                        LoadType.LOAD_MORE -> {
                            if (list.isNotEmpty()) {
                                adapter?.addData(list)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                    // The empty view appears only when a first-page load returns nothing; an empty
                    // load-more leaves the existing rows in view.
                    updateStatusLayout((type == LoadType.INIT || type == LoadType.REFRESH) && list.isEmpty())
                    // A short page means the end of the list: 20 items keep load-more enabled,
                    // while 13 items show the no-more footer.
                    updateLoadMoreState(list.size < pageSize, refreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, refreshLayout)
                }
            })
    }

    private fun updateLoadMoreState(hasNoMore: Boolean, refreshLayout: RefreshLayout?) {
        if (hasNoMore) refreshLayout?.finishLoadMoreWithNoMoreData() else refreshLayout?.resetNoMoreData()
    }

    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        when (type) {
            // The error view appears only when the list is empty; otherwise the old rows stay.
            // Retry repeats the same load type.
            LoadType.INIT -> if (adapter?.count == 0) {
                showError(object : StatusLayout.OnRetryListener {
                    override fun onRetry(layout: StatusLayout) = loadData(LoadType.INIT, refreshLayout)
                })
            }
            LoadType.REFRESH -> {
                refreshLayout?.finishRefresh(false)
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) = loadData(LoadType.REFRESH, refreshLayout)
                    })
                }
            }
            LoadType.LOAD_MORE -> {
                // Undoes the increment made in loadData. For example, if page 3 fails, page
                // returns to 2 and the next load-more asks for 3 again.
                page = (page - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

    private fun updateStatusLayout(isEmpty: Boolean) {
        if (isEmpty) showEmpty() else showComplete()
    }

    /**
     * The layout is passed through so that the matching finish call ends its header or footer
     * animation.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) = loadData(LoadType.REFRESH, refreshLayout)

    override fun onLoadMore(refreshLayout: RefreshLayout) = loadData(LoadType.LOAD_MORE, refreshLayout)

    /**
     * The title bar's right action opens the public coupon screen.
     */
    override fun onRightClick(titleBar: TitleBar) {
        PublicCouponActivity.start(this)
    }

    /**
     * StatusAction shows its loading, empty, error and complete states in this view.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayout
}
