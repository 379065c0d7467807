/*
 * Shows the user's shop cart from the server and lets them select lines, change quantities, check
 * out or delete. loadCart fetches one page of up to 50 lines and wraps each in an unselected
 * CartUiLine inside MallCartAdapter. Selection taps, select-all and quantity changes then change
 * those wrappers in place and call refreshTotals. The editingMode flag is shared by the title
 * button, the adapter, the bottom bar, the totals, checkout and delete, and decides which of these
 * act. A receiver registered in onCreate and removed in onDestroy reloads the cart when another
 * screen broadcasts the cart-changed action.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.product.DeleteProductCartApi
import com.cybeto.caihonglvxing.http.api.product.GetProductCartListApi
import com.cybeto.caihonglvxing.http.api.product.UpdateProductCartApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.CartUiLine
import com.cybeto.caihonglvxing.ui.adapter.MallCartAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener
import timber.log.Timber

/**
 * Acts as the status host through StatusAction and as the pull-to-refresh listener for its own
 * SmartRefreshLayout.
 */
class MallCartActivity : AppActivity(), StatusAction, OnRefreshListener {

    companion object {
        private const val LOG_TAG = "MallCart"

        /**
         * Starts the screen with no extras, because the cart is always fetched from the server in
         * initData.
         */
        fun start(context: Context) {
            context.startActivity(Intent(context, MallCartActivity::class.java))
        }
    }

    /**
     * INIT shows the full-screen loading view and turns any failure into the error page. REFRESH
     * keeps the current list visible and shows the error page only when that list is empty.
     */
    private enum class LoadType {
        INIT,
        REFRESH,
    }

    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_mall_cart_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_mall_cart_refresh)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_mall_cart_list)

    private val llBottom: View? by lazyFindViewById(R.id.ll_mall_cart_bottom)
    private val llSelectAll: View? by lazyFindViewById(R.id.ll_mall_cart_select_all)
    private val ivSelectAll: ImageView? by lazyFindViewById(R.id.iv_mall_cart_select_all)
    private val llSettle: View? by lazyFindViewById(R.id.ll_mall_cart_settle)
    private val tvTotal: TextView? by lazyFindViewById(R.id.tv_mall_cart_total)
    private val btnCheckout: TextView? by lazyFindViewById(R.id.btn_mall_cart_checkout)
    private val btnDelete: TextView? by lazyFindViewById(R.id.btn_mall_cart_delete)

    /**
     * When false, the bottom bar shows the total and checkout. When true, it shows delete and
     * totals are not recalculated.
     */
    private var editingMode = false
    /**
     * page is reset to 1 before every request, and load-more is disabled, so at most pageSize
     * lines are ever shown.
     */
    private var page : Int = 1
    private val pageSize = 50

    /**
     * Stays null until initView runs, so every handler below returns early without it.
     */
    private var adapter: MallCartAdapter? = null

    // Reloads the cart when another screen reports a cart change
    private val cartChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent?.action != "MallCartChangedNotification") {
                return
            }
            // REFRESH is used so a broadcast reload keeps the list on screen instead of showing
            // the loading view.
            loadCart(LoadType.REFRESH, refreshLayout)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_mall_cart

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering this action. The registration is
        // paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(
            this,
            cartChangedReceiver,
            IntentFilter("MallCartChangedNotification"),
            ContextCompat.RECEIVER_NOT_EXPORTED,
        )
    }

    override fun onDestroy() {
        unregisterReceiver(cartChangedReceiver)
        super.onDestroy()
    }

    override fun initView() {
        setTitle(R.string.mall_menu_cart)
        setRightTitle(R.string.mall_cart_edit)

        refreshLayout?.setRefreshHeader(RefreshLottieHeader(this))
        // Load-more is off because loadCart always requests page 1 only.
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener(this)

        // The adapter reports adapter positions, and the minus and plus taps become quantity
        // deltas of -1 and +1.
        adapter = MallCartAdapter(
            context = this,
            onToggleItemSelect = { pos -> onToggleItemSelect(pos) },
            onMinus = { pos -> changeCartQuantity(pos, -1) },
            onPlus = { pos -> changeCartQuantity(pos, 1) },
        )
        recyclerView?.adapter = adapter

        llSelectAll?.setOnClickListener { onSelectAllClick() }
        btnCheckout?.setOnClickListener { onCheckoutClick() }
        btnDelete?.setOnClickListener { onDeleteClick() }

        // Applies the starting non-editing layout, so the delete button is hidden at first.
        applyBottomBarMode()
    }

    override fun initData() {
        loadCart(LoadType.INIT)
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadCart(LoadType.REFRESH, refreshLayout)
    }

    override fun onRightClick(titleBar: TitleBar) {
        // refreshTotals returns at once while editing. On leaving editing mode, the call at the
        // end recomputes the total from the current selection.
        editingMode = !editingMode
        setRightTitle(if (editingMode) R.string.mall_cart_done else R.string.mall_cart_edit)
        adapter?.editingMode = editingMode
        adapter?.notifyDataSetChanged()
        applyBottomBarMode()
        refreshTotals()
    }

    private fun applyBottomBarMode() {
        llSettle?.visibility = if (editingMode) View.GONE else View.VISIBLE
        btnDelete?.visibility = if (editingMode) View.VISIBLE else View.GONE
    }

    /**
     * page is reset and the request is sent every time. Both a transport failure and a server-side
     * failure go through handleRequestFailure with the same type and refresh view.
     */
    private fun loadCart(type: LoadType = LoadType.INIT, refreshLayout: RefreshLayout? = null) {
        if (type == LoadType.INIT) {
            showLoading()
        }
        page=1
        EasyHttp.get(this)
            .api(GetProductCartListApi().setPage(page).setPageSize(pageSize).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetProductCartListApi.Bean?>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetProductCartListApi.Bean?>>) {
                    if (!result.isRequestSuccess()) {
                        handleRequestFailure(type, refreshLayout)
                        return
                    }
                    refreshLayout?.finishRefresh()
                    // Null data becomes an empty list, and null entries are dropped before the
                    // list is checked for emptiness.
                    val list = (result.getData() ?: emptyList()).filterNotNull()
                    Timber.tag(LOG_TAG).d(
                        "购物车: %s",
                        GsonFactory.getSingletonGson().toJson(result.getData()),
                    )
                    // An empty cart hides the whole bottom bar. It also leaves editing mode so the
                    // title text and the adapter agree that nothing is being edited.
                    if (list.isEmpty()) {
                        adapter?.setData(arrayListOf())
                        llBottom?.visibility = View.GONE
                        if (editingMode) {
                            editingMode = false
                            setRightTitle(R.string.mall_cart_edit)
                            adapter?.editingMode = false
                        }
                        showEmpty()
                        return
                    }
                    // Every reload rebuilds all lines as unselected, so earlier selections are
                    // lost. With a non-empty list, syncSelectAllIcon then shows the unselect icon.
                    adapter?.setData(list.map { bean -> CartUiLine(bean, false) }.toMutableList())
                    llBottom?.visibility = View.VISIBLE
                    syncSelectAllIcon()
                    applyBottomBarMode()
                    refreshTotals()
                    showComplete()
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The proxy's own failure handling runs first, then the load-type-specific
                    // recovery.
                    super.onHttpFail(throwable)
                    handleRequestFailure(type, refreshLayout)
                }
            })
    }

    private fun handleRequestFailure(type: LoadType, refreshLayout: RefreshLayout?) {
        when (type) {
            LoadType.INIT -> showError(object : StatusLayout.OnRetryListener {
                override fun onRetry(layout: StatusLayout) {
                    loadCart(LoadType.INIT)
                }
            })

            LoadType.REFRESH -> {
                // Finishing with false marks the pull as failed, and the existing lines stay on
                // screen.
                refreshLayout?.finishRefresh(false)
                // A retry from the error page always uses INIT, so the loading view is shown
                // again.
                if ((adapter?.getCount() ?: 0) == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadCart(LoadType.INIT)
                        }
                    })
                }
            }
        }
    }

    /**
     * Deselecting always sets the select-all icon to unselected. Selecting sets it to selected
     * only when every line is now selected. For example, with three lines and two selected,
     * selecting the third turns the icon on.
     */
    private fun onToggleItemSelect(position: Int) {
        val adapter = adapter ?: return
        val item = adapter.getItem(position)
        item.selected = !item.selected
        adapter.notifyItemChanged(position)
        if (!item.selected) {
            ivSelectAll?.setImageResource(R.drawable.unselect)
        } else {
            val data = adapter.data
            if (data.isNotEmpty() && data.all { it.selected }) {
                ivSelectAll?.setImageResource(R.drawable.select)
            }
        }
        refreshTotals()
    }

    /**
     * If every line is already selected, all are cleared; otherwise all are selected. For example,
     * with 2 of 3 selected, one tap selects all three.
     */
    private fun onSelectAllClick() {
        val adapter = adapter ?: return
        val data = adapter.data
        if (data.isEmpty()) return
        val allSelected = data.all { it.selected }
        val next = !allSelected
        for (i in data.indices) {
            data[i].selected = next
        }
        ivSelectAll?.setImageResource(if (next) R.drawable.select else R.drawable.unselect)
        adapter.notifyDataSetChanged()
        refreshTotals()
    }

    private fun syncSelectAllIcon() {
        val adapter = adapter ?: return
        val data = adapter.data
        val allSelected = data.isNotEmpty() && data.all { it.selected }
        ivSelectAll?.setImageResource(if (allSelected) R.drawable.select else R.drawable.unselect)
    }

    /**
     * Minus does nothing at a quantity of 1 or less. Plus is refused with a toast when stock is
     * above 0 and the quantity has reached it, so a stock of 0 or null never blocks. For example,
     * quantity 5 with stock 5 refuses plus. Lines without an id are ignored. The local row changes
     * only after the server accepts the new number.
     */
    private fun changeCartQuantity(position: Int, delta: Int) {
        val adapter = adapter ?: return
        val line = adapter.getItem(position)
        val row = line.row
        val cartId = row.id ?: return
        val current = row.number ?: 0
        val stock = row.stock ?: 0
        if (delta < 0 && current <= 1) {
            return
        }
        if (delta > 0 && stock > 0 && current >= stock) {
            toast(R.string.mall_sku_out_of_stock)
            return
        }
        val next = current + delta
        EasyHttp.post(this)
            .api(UpdateProductCartApi().setCartId(cartId).setNumber(next).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (!result.isRequestSuccess()) {
                        // An empty server message falls back to the generic request-error text.
                        toast(result.getMessage().ifEmpty { getString(R.string.status_layout_error_request) })
                        return
                    }
                    // The row is replaced with a copy holding the new number, so the adapter
                    // rebinds with the updated quantity.
                    line.row = row.copy(number = next)
                    adapter.notifyItemChanged(position)
                    refreshTotals()
                }
            })
    }

    private fun refreshTotals() {
        // While editing, the total and checkout labels keep their last values.
        if (editingMode) return
        val adapter = adapter ?: return
        var sum = 0.0
        // cnt counts selected lines, not units. Two selected lines with quantities 3 and 1 show 2
        // on the checkout button.
        var cnt = 0
        for (line in adapter.data) {
            if (!line.selected) continue
            cnt++
            val row = line.row
            // A discount price above 0 wins over the original price, and a line with neither counts as
            // 0. A discount of 12.5 with quantity 3 adds 37.5.
            val unit = row.discount_price?.takeIf { it > 0.0 } ?: row.original_price ?: 0.0
            val qty = row.number ?: 0
            sum += unit * qty
        }
        tvTotal?.text = getString(R.string.mall_cart_total_fmt, sum)
        btnCheckout?.text = getString(R.string.mall_cart_checkout_fmt, cnt)
    }

    /**
     * Checkout is refused while editing or when nothing is selected. Otherwise the selected lines
     * are handed to the order confirmation screen.
     */
    private fun onCheckoutClick() {
        if (editingMode) {
            toast(R.string.mall_cart_finish_edit_first)
            return
        }
        val adapter = adapter ?: return
        val selected = adapter.data.filter { it.selected }
        if (selected.isEmpty()) {
            toast(R.string.mall_cart_please_select)
            return
        }
        // Missing ids, stock and quantities become 0, and the cart id is passed as text or null.
        val lines = selected.map { line ->
            val r = line.row
            OrderCartLine(
                cart_id = r.id?.toString(),
                product_id = r.product_id ?: 0,
                product_name = r.product_name,
                sku_id = r.sku_id ?: 0,
                sku_name = r.sku_name,
                sku_picture = r.sku_picture,
                discount_price = r.discount_price,
                original_price = r.original_price,
                stock = r.stock ?: 0,
                number = r.number ?: 0,
            )
        }
        OrderConfirmActivity.start(this, lines)
    }

    /**
     * Acts only in editing mode. Selected lines without an id are left out, and if none remain a
     * toast is shown instead of the confirmation dialog.
     */
    private fun onDeleteClick() {
        if (!editingMode) return
        val adapter = adapter ?: return
        val ids = adapter.data.filter { it.selected }.mapNotNull { it.row.id }
        if (ids.isEmpty()) {
            toast(R.string.mall_cart_delete_none_selected)
            return
        }
        AlertDialog.Builder(this)
            .setMessage(R.string.mall_cart_delete_confirm_message)
            .setNegativeButton(R.string.common_cancel, null)
            .setPositiveButton(R.string.common_confirm) { _, _ -> performDelete(ids) }
            .show()
    }

    /**
     * After the server accepts the delete, the cart is reloaded with INIT. This shows the loading
     * view and clears every selection.
     */
    private fun performDelete(idList: List<Int>) {
        EasyHttp.post(this)
            .api(DeleteProductCartApi().setIds(idList).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (!result.isRequestSuccess()) {
                        toast(result.getMessage().ifEmpty { getString(R.string.status_layout_error_request) })
                        return
                    }
                    page =1
                    loadCart(LoadType.INIT)
                }
            })
    }

    /**
     * Supplies the status view that the loading, empty, error and complete states of StatusAction
     * are drawn in.
     */
    override fun acquireStatusLayout(): StatusLayout? = statusLayout
}
