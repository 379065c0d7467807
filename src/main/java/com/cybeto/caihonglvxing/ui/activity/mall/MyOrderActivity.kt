/*
 * Shows the signed-in user's mall orders as a paged list filtered by a row of status tabs, with
 * pull-to-refresh and pull-up paging. The first load comes from initData as INIT. A tab change, a
 * pull-down or the "MallOrderListChangedNotification" broadcast reloads page 1 as REFRESH. A
 * pull-up asks for the next page as LOAD_MORE. Each response either replaces or extends the
 * adapter's rows, then sets the status view and the no-more-data footer. The shared state is page,
 * selectedTabIndex and adapter, and the broadcast receiver lives from onCreate to onDestroy.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Bundle
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.GetOrderListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.payment.MallPaymentHelper
import com.cybeto.caihonglvxing.ui.adapter.MyOrderListAdapter
import com.cybeto.caihonglvxing.ui.dialog.ChoosePayMethodDialog
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 我的订单列表：按状态 Tab 分页加载，支持下拉刷新与上拉加载更多。
 */
class MyOrderActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {
        private const val LOG_TAG = "OrderList"

        fun start(context: Context) {
            context.startActivity(Intent(context, MyOrderActivity::class.java))
        }
    }

    /**
     * INIT and REFRESH both request page 1 and replace the rows. LOAD_MORE requests the next page
     * and appends it. Only REFRESH and LOAD_MORE have a refresh animation to end.
     */
    enum class LoadType { INIT, REFRESH, LOAD_MORE }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_my_order_status)

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_my_order_refresh)

    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_my_order_list)

    private var adapter: MyOrderListAdapter? = null

    /**
     * Holds the last page requested by paging and is 1-based. LOAD_MORE advances it before sending
     * the request and takes it back if the request fails. A successful INIT or REFRESH and a tab
     * switch set it back to 1.
     */
    private var page = 1

    /**
     * A response with fewer rows than this marks the end of the list. For example, 20 rows keep
     * paging enabled, while 13 rows switch the footer to no more data.
     */
    private val pageSize = 20

    /** 各 Tab 对应的订单状态；全部时传 -1 */
    private val tabStatuses = intArrayOf(-1, 0, 1, 2, 3)
    /**
     * The same index is used for tabViews and for tabStatuses, so both lists must keep the same
     * length and order. It starts at 0 to match applyTabStyle(0) in initView.
     */
    private var selectedTabIndex: Int = 0
    private var tabViews: List<TextView> = emptyList()

    override fun getLayoutId(): Int = R.layout.activity_my_order

    /**
     * Reloads page 1 of the current tab when the order-change action arrives. It passes the
     * activity's refresh layout, so a header animation that is already running is ended too.
     */
    private val orderListChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                "MallOrderListChangedNotification" -> {
                    loadData(LoadType.REFRESH, refreshLayout)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RECEIVER_NOT_EXPORTED stops other apps from delivering this action. Only senders inside
        // this app can trigger the reload.
        ContextCompat.registerReceiver(
            this,
            orderListChangedReceiver,
            IntentFilter("MallOrderListChangedNotification"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    override fun onDestroy() {
        // Undoes the registration made in onCreate, before the activity is torn down.
        unregisterReceiver(orderListChangedReceiver)
        super.onDestroy()
    }

    override fun initView() {
        setTitle(R.string.mall_my_order_title)
        // requireNotNull makes a missing tab view fail at once when the screen starts. The list
        // order fixes which status each tab sends.
        tabViews = listOf(
            requireNotNull(findViewById<TextView>(R.id.tv_my_order_tab_all)),
            requireNotNull(findViewById<TextView>(R.id.tv_my_order_tab_unpaid)),
            requireNotNull(findViewById<TextView>(R.id.tv_my_order_tab_unship)),
            requireNotNull(findViewById<TextView>(R.id.tv_my_order_tab_unreceive)),
            requireNotNull(findViewById<TextView>(R.id.tv_my_order_tab_tocomment))
        )
        tabViews.forEachIndexed { index, tv ->
            tv.setOnClickListener { selectTab(index) }
        }
        applyTabStyle(0)
        val listAdapter = MyOrderListAdapter(this)
        listAdapter.setOnItemClickListener { _, _, position ->
            val item = listAdapter.getItem(position) ?: return@setOnItemClickListener
            // A null or blank id is skipped, so no detail screen opens for it.
            val id = item.id?.toString().orEmpty()
            if (id.isNotBlank()) {
                OrderDetailActivity.start(this, id, null)
            }
        }
        listAdapter.setOnChildClickListener(R.id.btn_my_order_pay) { _, _, position ->
            val item = listAdapter.getItem(position)
            if (item != null) {
                val id = item.id?.toString().orEmpty()
                if (id.isNotBlank()) {
                    // The payment dialog only opens for an order with a usable id. Payment starts
                    // only when the dialog hands back a non-null channel.
                    ChoosePayMethodDialog(this) { channel ->
                        if (channel != null) {
                            MallPaymentHelper.startPay(this, id, channel)
                        }
                    }.show()
                }
            }
        }
        adapter = listAdapter
        recyclerView?.setAdapter(listAdapter)
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(LoadType.INIT, refreshLayout)
    }

    private fun selectTab(index: Int) {
        // Ignores indexes out of range and taps on the tab that is already selected, so tapping
        // the current tab does not reload.
        if (index !in tabViews.indices || index == selectedTabIndex) return
        selectedTabIndex = index
        applyTabStyle(index)
        page = 1
        // Emptying the adapter first makes its count 0. If the reload then fails, the error view
        // appears instead of the previous tab's orders.
        adapter?.setData(emptyList())
        loadData(LoadType.REFRESH, refreshLayout)
    }

    /**
     * Bolds and enlarges the selected tab and dims the others, using 16sp against 15sp.
     */
    private fun applyTabStyle(selected: Int) {
        val textMain = ContextCompat.getColor(this, R.color.LabelColor)
        val textSub = ContextCompat.getColor(this, R.color.text_color_secondary)
        tabViews.forEachIndexed { index, tv ->
            val isSel = index == selected
            tv.setTextColor(if (isSel) textMain else textSub)
            tv.textSize = if (isSel) 16f else 15f
            tv.setTypeface(
                Typeface.create(
                    Typeface.DEFAULT,
                    if (isSel) Typeface.BOLD else Typeface.NORMAL
                )
            )
        }
    }

    private fun loadData(loadType: LoadType, refreshLayout: RefreshLayout? = null) {
        val requestPage = when (loadType) {
            LoadType.INIT, LoadType.REFRESH -> 1
            // The page is incremented before the request. For example, with page at 1 this asks
            // for page 2, and a failure later returns page to 1.
            LoadType.LOAD_MORE -> ++page
        }
        // Maps the tab to the status sent to the server. For example, tab 1 sends status 0.
        val orderStatus = tabStatuses[selectedTabIndex]
        val reqApi = GetOrderListApi()
            .setPage(requestPage)
            .setPageSize(pageSize)
            .setStatus(orderStatus)
            .build()
        EasyHttp.get(this)
            .api(reqApi)
            .request(object : HttpCallbackProxy<HttpData<List<GetOrderListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetOrderListApi.Bean>>) {
                    if (!result.isRequestSuccess()) {
                        handleRequestFailure(loadType, refreshLayout)
                        return
                    }
                    val orderList =
                        result.getData()?.filterNotNull() ?: mutableListOf()
                    GsonFactory.getSingletonGson()
                    when (loadType) {
                        LoadType.INIT, LoadType.REFRESH -> {
                            // Setting page to 1 here makes the next LOAD_MORE ask for page 2.
                            page = 1
                            adapter?.setData(orderList)
                            refreshLayout?.finishRefresh()
                        }

                        LoadType.LOAD_MORE -> {
                            if (orderList.isNotEmpty()) {
                                adapter?.addData(orderList)
                                refreshLayout?.finishLoadMore()
                            } else {
                                refreshLayout?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                    // The empty view appears only when a first-page load returns nothing. An empty
                    // LOAD_MORE page leaves the existing rows on screen.
                    updateStatusLayout(
                        isEmpty = orderList.isEmpty() &&
                            (loadType == LoadType.INIT || loadType == LoadType.REFRESH)
                    )
                    // This is evaluated for every result. For example, a full page of 20
                    // re-enables paging, while 0 to 19 rows lock the footer into the no-more-data
                    // state.
                    updateLoadMoreState(orderList.size < pageSize, refreshLayout)
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Calls super first, so the proxy's own failure handling still runs before
                    // this screen's recovery.
                    super.onHttpFail(throwable)
                    handleRequestFailure(loadType, refreshLayout)
                }
            })
    }

    private fun updateLoadMoreState(hasReachedEnd: Boolean, refreshLayout: RefreshLayout?) {
        if (hasReachedEnd) {
            refreshLayout?.finishLoadMoreWithNoMoreData()
        } else {
            refreshLayout?.resetNoMoreData()
        }
    }

    /**
     * This handles both transport failures and responses whose isRequestSuccess() returns false.
     * It restores the paging and UI state for the load type that failed.
     */
    private fun handleRequestFailure(loadType: LoadType, refreshLayout: RefreshLayout?) {
        when (loadType) {
            LoadType.INIT -> {
                // The error view replaces the list only when nothing is displayed yet. Otherwise
                // the earlier rows stay visible. INIT starts no refresh animation, so there is none
                // to finish.
                if (adapter?.count == 0) {
                    showError {
                        loadData(LoadType.INIT, refreshLayout)
                    }
                }
            }

            LoadType.REFRESH -> {
                refreshLayout?.finishRefresh(false)
                // The refresh header closes as failed first. The error view with a retry appears
                // only when no rows are left to show.
                if (adapter?.count == 0) {
                    showError {
                        loadData(LoadType.REFRESH, refreshLayout)
                    }
                }
            }

            LoadType.LOAD_MORE -> {
                // Takes back the pre-increment from loadData. For example, if page 3 fails, page
                // goes back to 2, so the next pull-up asks for 3 again. coerceAtLeast keeps page
                // at 1 or more.
                page = (page - 1).coerceAtLeast(1)
                refreshLayout?.finishLoadMore(false)
            }
        }
    }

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
     * StatusAction uses this layout for the showEmpty, showError and showComplete calls above.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayout
}
