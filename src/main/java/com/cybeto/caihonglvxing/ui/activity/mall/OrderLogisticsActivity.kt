/*
 * Shows the shipment tracking for one order. start() launches it with an order id, initData()
 * reads the id back and sends one GET request, and the response is parsed into a list of packages.
 * Each package becomes a tappable chip in a horizontal strip. The selected index decides which
 * package's traces the adapter shows and which chip is highlighted. The packages list,
 * selectedPackageIndex and tabChips are shared state matched up by index, so buildTabs() must run
 * before updateTabHighlight(). Loading, empty and error states go through the StatusLayout from
 * acquireStatusLayout(), and the error state offers a retry that repeats the whole request.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.GetOrderLogisticsApi
import com.cybeto.caihonglvxing.http.api.order.OrderLogisticsPackage
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.OrderLogisticsTraceAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 订单物流查询页面（GET order/logistics）。
 */
class OrderLogisticsActivity : AppActivity(), StatusAction {

    companion object {
        private const val EXTRA_ORDER_ID = "extra_order_logistics_order_id"
        private const val LOG_TAG = "OrderLogistics"

        fun start(context: Context, orderId: String) {
            // A blank id, including one of only whitespace, opens no screen. initData() repeats
            // the check against the extra it actually receives.
            if (orderId.isBlank()) return
            context.startActivity(
                Intent(context, OrderLogisticsActivity::class.java)
                    .putExtra(EXTRA_ORDER_ID, orderId),
            )
        }
    }

    private val statusLayout by lazyFindViewById<StatusLayout>(R.id.sl_order_logistics_status)
    /**
     * These views are nullable, so each use goes through ?. or an early return. If the layout
     * lacks the tab strip, buildTabs() adds nothing and tabChips stays empty.
     */
    private val hsvTabs: View? by lazyFindViewById(R.id.hsv_order_logistics_tabs)
    private val llTabs: LinearLayout? by lazyFindViewById(R.id.ll_order_logistics_tabs)
    private val rvTraces: RecyclerView? by lazyFindViewById(R.id.rv_order_logistics_traces)
    private val tvTracesEmpty: TextView? by lazyFindViewById(R.id.tv_order_logistics_traces_empty)

    private var orderId: String = ""
    private var packages: List<OrderLogisticsPackage> = emptyList()
    /**
     * This indexes both packages and tabChips. A successful load resets it to 0.
     */
    private var selectedPackageIndex: Int = 0
    /**
     * There is one chip per package, in the same order, so tabChips[i] styles the chip for
     * packages[i].
     */
    private val tabChips = ArrayList<LogisticsTabChip>()
    private val traceAdapter = OrderLogisticsTraceAdapter()

    override fun getLayoutId(): Int = R.layout.activity_order_logistics

    override fun initView() {
        setTitle(R.string.mall_order_detail_logistics_title)
        rvTraces?.layoutManager = LinearLayoutManager(this)
        rvTraces?.adapter = traceAdapter
    }

    override fun initData() {
        // A missing extra becomes "", which fails the blank check and closes the screen before any
        // request is made.
        orderId = intent.getStringExtra(EXTRA_ORDER_ID).orEmpty()
        if (orderId.isBlank()) {
            finish()
            return
        }
        requestLogistics()
    }

    private fun requestLogistics() {
        EasyHttp.get(this)
            .api(GetOrderLogisticsApi().setOrderId(orderId).build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // A response the server marks unsuccessful is handled like a network failure:
                    // it shows the error state, and retry calls requestLogistics() again.
                    if (!result.isRequestSuccess) {
                        showComplete()
                        showError { requestLogistics() }
                        return
                    }
                    // The data arrives typed as Any?, so Gson has already built generic structures
                    // from it. Writing it back to JSON and reading it again with the list type
                    // yields typed OrderLogisticsPackage objects.
                    val gson = GsonFactory.getSingletonGson()
                    val json = gson.toJson(result.data)
                    Timber.tag(LOG_TAG).d("order/logistics order_id=%s data=%s", orderId, json)
                    val listType = object : TypeToken<List<OrderLogisticsPackage>>() {}.type
                    // A parse exception, a null result (data null serializes to "null") and null
                    // entries all end as an empty list. That shows the empty state rather than an
                    // error.
                    val parsed: List<OrderLogisticsPackage> = runCatching {
                        gson.fromJson<List<OrderLogisticsPackage>?>(json, listType)
                    }.getOrNull().orEmpty().filterNotNull()
                    if (parsed.isEmpty()) {
                        showComplete()
                        showEmpty()
                        return
                    }
                    // packages must be assigned before buildTabs() reads it, and buildTabs() must
                    // fill tabChips before updateTabHighlight() walks them.
                    showComplete()
                    packages = parsed
                    selectedPackageIndex = 0
                    buildTabs()
                    bindTracesForPackageIndex(selectedPackageIndex)
                    updateTabHighlight()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    Timber.tag(LOG_TAG).e(throwable, "order/logistics order_id=%s failed", orderId)
                    showComplete()
                    showError { requestLogistics() }
                }
            })
    }

    private fun buildTabs() {
        val scrollView = hsvTabs ?: return
        val container = llTabs ?: return
        // Clearing both lists first keeps the views and chips in step with the new packages list
        // when a retry reloads.
        container.removeAllViews()
        tabChips.clear()
        if (packages.isEmpty()) {
            scrollView.visibility = View.GONE
            return
        }
        scrollView.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(this)
        packages.forEachIndexed { index, pkg ->
            val item = inflater.inflate(R.layout.item_order_logistics_tab, container, false)
            val tvCompany = item.findViewById<TextView>(R.id.tv_order_logistics_tab_company)
            val tvNumber = item.findViewById<TextView>(R.id.tv_order_logistics_tab_number)
            tvCompany.text = pkg.company.orEmpty()
            tvNumber.text = pkg.tracking_number.orEmpty()
            item.setOnClickListener {
                // Tapping the chip that is already selected does nothing, so the list is not
                // rebound.
                if (selectedPackageIndex == index) return@setOnClickListener
                selectedPackageIndex = index
                bindTracesForPackageIndex(index)
                updateTabHighlight()
            }
            val lp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
            // The margin goes only between chips. With 3 packages, lastIndex is 2, so chips 0 and
            // 1 get an end margin of dp_8 and the last chip gets none.
            if (index < packages.lastIndex) {
                lp.marginEnd = resources.getDimensionPixelSize(R.dimen.dp_8)
            }
            container.addView(item, lp)
            tabChips.add(LogisticsTabChip(tvCompany, tvNumber))
        }
    }

    private fun updateTabHighlight() {
        val colorLabel = ContextCompat.getColor(this, R.color.LabelColor)
        val colorNumber = ContextCompat.getColor(this, R.color.text_color_secondary)
        val colorGreen = ContextCompat.getColor(this, R.color.common_green_color)
        // Every chip is restyled on each call, so the previous selection drops the green bold
        // style without being tracked separately.
        tabChips.forEachIndexed { index, chip ->
            val selected = index == selectedPackageIndex
            chip.tvCompany.setTextColor(if (selected) colorGreen else colorLabel)
            chip.tvNumber.setTextColor(if (selected) colorGreen else colorNumber)
            chip.tvCompany.setTypeface(
                Typeface.create(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL),
            )
            chip.tvNumber.setTypeface(
                Typeface.create(Typeface.DEFAULT, if (selected) Typeface.BOLD else Typeface.NORMAL),
            )
        }
    }

    private fun bindTracesForPackageIndex(index: Int) {
        // An index out of range leaves the current display unchanged.
        val pkg = packages.getOrNull(index) ?: return
        // Null entries are dropped, then the order is reversed, so a detail_list of [a, b, c]
        // displays c, b, a.
        val traces = pkg.detail_list.orEmpty()
            .filterNotNull()
            .reversed()
        // An empty package shows the empty text and clears the adapter, so traces from the
        // previously selected package do not stay on screen.
        if (traces.isEmpty()) {
            tvTracesEmpty?.visibility = View.VISIBLE
            rvTraces?.visibility = View.GONE
            traceAdapter.submitList(emptyList())
            return
        }
        tvTracesEmpty?.visibility = View.GONE
        rvTraces?.visibility = View.VISIBLE
        traceAdapter.submitList(traces)
    }

    override fun acquireStatusLayout(): StatusLayout = statusLayout

    /**
     * Holds the two text views of one chip so updateTabHighlight() can restyle them without
     * looking them up again.
     */
    private data class LogisticsTabChip(
        val tvCompany: TextView,
        val tvNumber: TextView,
    )
}
