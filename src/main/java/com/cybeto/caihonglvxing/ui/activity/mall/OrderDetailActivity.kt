/*
 * Shows one mall order, fetched by the numeric id passed in the launch Intent, and offers the
 * actions that fit its status. Every successful detail load runs bindOrder, which fills the
 * address, logistics, goods, fee, coupon and meta sections and then rebuilds the bottom bar from
 * the status code. Cancel, confirm-receive and delete go through executeSignedPost; cancel and
 * confirm then reload the detail, and delete closes the screen. After each load,
 * tryStartPendingPay may start payment with a channel named in the Intent, and it clears that
 * extra once it is used.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.http.api.coupon.GetUserCouponDetailApi
import com.cybeto.caihonglvxing.http.api.order.GetOrderDetailApi
import com.cybeto.caihonglvxing.http.api.order.OrderCancelApi
import com.cybeto.caihonglvxing.http.api.order.OrderConfirmReceiveApi
import com.cybeto.caihonglvxing.http.api.order.OrderDeleteApi
import com.cybeto.caihonglvxing.http.api.order.OrderDetailBean
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.payment.MallPayChannel
import com.cybeto.caihonglvxing.payment.MallPaymentHelper
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.dialog.ChoosePayMethodDialog
import com.cybeto.caihonglvxing.ui.dialog.OrderCommentPickDialog
import com.cybeto.caihonglvxing.ui.dialog.OrderCouponDetailBottomSheet
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber
import java.util.Locale

/** 订单详情；待支付时可按 Intent 带入的支付渠道拉起支付。 */
class OrderDetailActivity : AppActivity() {

    /**
     * Every view field is nullable, so each binder uses safe calls or returns early, and a missing
     * view only skips its own section.
     */
    private val llLogistics: LinearLayout? by lazyFindViewById(R.id.ll_order_detail_logistics)
    private val tvAddress: TextView? by lazyFindViewById(R.id.tv_order_detail_address)
    private val tvLogisticsStatus: TextView? by lazyFindViewById(R.id.tv_order_detail_logistics_status)
    private val tvLogisticsDetail: TextView? by lazyFindViewById(R.id.tv_order_detail_logistics_detail)
    private val tvGoodsStatus: TextView? by lazyFindViewById(R.id.tv_order_detail_goods_status)
    private val llGoods: LinearLayout? by lazyFindViewById(R.id.ll_order_detail_goods)
    private val tvFinalPrice: TextView? by lazyFindViewById(R.id.tv_order_detail_final_price)
    private val ivShippingHelp: ImageView? by lazyFindViewById(R.id.iv_order_detail_shipping_help)
    private val tvShippingValue: TextView? by lazyFindViewById(R.id.tv_order_detail_shipping_value)
    private val llCouponRow: View? by lazyFindViewById(R.id.ll_order_detail_coupon_row)
    private val tvCoupon: TextView? by lazyFindViewById(R.id.tv_order_detail_coupon)
    private val ivCouponArrow: ImageView? by lazyFindViewById(R.id.iv_order_detail_coupon_arrow)
    private val tvMetaOrderNo: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_order_no)
    private val tvMetaCreated: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_created)
    private val tvMetaPayTime: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_pay_time)
    private val tvMetaPayMethod: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_pay_method)
    private val tvMetaDelivery: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_delivery)
    private val tvMetaShipMethod: TextView? by lazyFindViewById(R.id.tv_order_detail_meta_ship_method)
    private val btnCopyOrderNo: ImageButton? by lazyFindViewById(R.id.btn_order_detail_copy_order_no)
    private val btnCustomer: ImageButton? by lazyFindViewById(R.id.btn_order_detail_customer)
    private val tvBottomTip: TextView? by lazyFindViewById(R.id.tv_order_detail_bottom_tip)
    private val llBottomActions: LinearLayout? by lazyFindViewById(R.id.ll_order_detail_bottom_actions)
    private val btnCancelOrder: TextView? by lazyFindViewById(R.id.btn_order_detail_cancel)
    private val btnPay: TextView? by lazyFindViewById(R.id.btn_order_detail_pay)
    private val btnConfirmReceive: TextView? by lazyFindViewById(R.id.btn_order_detail_confirm_receive)
    private val btnComment: TextView? by lazyFindViewById(R.id.btn_order_detail_comment)
    private val btnDeleteOrder: TextView? by lazyFindViewById(R.id.btn_order_detail_delete)

    /**
     * Inflater for goods rows; bindGoodsSection uses it again on every reload.
     */
    private val goodsInflater: LayoutInflater by lazy { LayoutInflater.from(this) }

    /**
     * Empty until initData reads the Intent; the click handlers and onResume check it before they
     * use it.
     */
    private var orderIdStr: String = ""

    /**
     * Set by bindMeta; it stays empty until the first successful load, so the copy button does
     * nothing before then.
     */
    private var detailOrderNo: String = ""
    /**
     * Last bound order; openOrderCommentPick reads its items, so comments cannot be picked before
     * the first load.
     */
    private var lastOrderDetail: OrderDetailBean? = null

    /**
     * Registered as a field so it exists before the activity starts, as the result API requires; a
     * result other than RESULT_OK leaves the screen as it is.
     */
    private val goodsCommentLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode != Activity.RESULT_OK) return@registerForActivityResult
            // A submitted comment can change the order status, so the detail is fetched again to
            // refresh the bottom bar.
            requestOrderDetail()
        }

    /**
     * Layout id for this screen; every view id used by the fields above is looked up in it.
     */
    override fun getLayoutId(): Int = R.layout.activity_order_detail

    /**
     * Only wires listeners here; the visibility of each button is decided later by
     * refreshBottomActions, after data arrives.
     */
    override fun initView() {
        // Static message with one confirm button; it does not depend on the order.
        ivShippingHelp?.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.mall_order_shipping_policy_message)
                .setPositiveButton(R.string.common_confirm, null)
                .show()
        }
        // Guests are sent to login first, and the chat does not open on that tap.
        btnCustomer?.setOnClickListener {
            if (!UserCacheManager.userIsLogin) {
                LoginActivity.start(this)
                return@setOnClickListener
            }
            // Opens the chat with fixed arguments that do not depend on the order.
            ChatActivity.start(this, null, "2", "客服")
        }
        // A null channel means the dialog closed without a choice, so no payment starts.
        btnPay?.setOnClickListener {
            ChoosePayMethodDialog(this) { channel ->
                if (channel != null) {
                    MallPaymentHelper.startPay(this, orderIdStr, channel)
                }
            }.show()
        }
        // Cancelling asks for confirmation first; confirm-receive and delete below post at once.
        btnCancelOrder?.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.mall_order_cancel_confirm_message)
                .setNegativeButton(R.string.common_cancel, null)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    postCancelOrder()
                }
                .show()
        }
        btnConfirmReceive?.setOnClickListener {
            postConfirmReceive()
        }
        btnComment?.setOnClickListener {
            openOrderCommentPick()
        }
        btnDeleteOrder?.setOnClickListener {
            postDeleteOrder()
        }
        // The logistics row is only visible for statuses 2 to 4 (see bindLogistics), but the
        // blank-id check keeps an early tap from opening with an empty id.
        llLogistics?.setOnClickListener {
            if (orderIdStr.isBlank()) return@setOnClickListener
            OrderLogisticsActivity.start(this, orderIdStr)
        }
        // ifBlank returns from the listener, so nothing is copied or shown while the order number
        // is still empty.
        btnCopyOrderNo?.setOnClickListener {
            val no = detailOrderNo.ifBlank { return@setOnClickListener }
            val cm = getSystemService(ClipboardManager::class.java) ?: return@setOnClickListener
            cm.setPrimaryClip(ClipData.newPlainText("order_no", no))
            toast(R.string.chat_menu_copy_done)
        }
    }

    /**
     * Null items from the server are dropped before the dialog; an order with no usable lines
     * shows a toast instead of an empty picker.
     */
    private fun openOrderCommentPick() {
        val order = lastOrderDetail ?: return
        val items = order.items.orEmpty().filterNotNull()
        if (items.isEmpty()) {
            toast(R.string.mall_order_detail_no_goods_for_comment)
            return
        }
        // The chosen line and the order id go to the comment screen; its result comes back through
        // goodsCommentLauncher.
        OrderCommentPickDialog(this, items) { line ->
            goodsCommentLauncher.launch(
                MallOrderGoodsCommentActivity.createIntent(this, line, orderIdStr)
            )
        }.show()
    }

    /**
     * A missing or blank id closes the screen at once, so no request is made with an empty id.
     */
    override fun initData() {
        orderIdStr = intent.getStringExtra(EXTRA_ORDER_ID).orEmpty()
        if (orderIdStr.isBlank()) {
            toast(R.string.mall_order_detail_missing_id)
            finish()
            return
        }
        requestOrderDetail()
    }

    /**
     * Fetches again on each resume, for example after returning from payment, logistics or chat,
     * so the status and buttons stay current.
     */
    override fun onResume() {
        super.onResume()
        if (orderIdStr.isNotBlank()) {
            requestOrderDetail()
        }
    }

    /**
     * The id is sent to the detail API as an Int; text that does not parse, such as "A12", closes
     * the screen with a toast.
     */
    private fun requestOrderDetail() {
        val id = orderIdStr.toIntOrNull() ?: run {
            toast(R.string.mall_order_detail_invalid_id)
            finish()
            return
        }
        EasyHttp.get(this)
            .api(GetOrderDetailApi().setOrderId(id).build())
            .request(object : HttpCallbackProxy<HttpData<OrderDetailBean>>(this) {
                override fun onHttpSuccess(result: HttpData<OrderDetailBean>) {
                    // A business failure shows the server message, or a generic error if that
                    // message is empty, and leaves the current views as they are.
                    if (!result.isRequestSuccess) {
                        toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        return
                    }
                    // The body is serialised and logged before the null check, so a null body is
                    // still logged.
                    val bean = result.data
                    val raw = GsonFactory.getSingletonGson().toJson(bean)
                    Timber.tag(LOG_TAG).d("order/detail id=%s json=%s", orderIdStr, raw)
                    if (bean == null) {
                        toast(R.string.common_unknown_error)
                        return
                    }
                    // The views are bound before the pending-pay check, so the payment flow starts
                    // over a screen that is already filled.
                    bindOrder(bean)
                    tryStartPendingPay()
                }
            })
    }

    /**
     * Stores the order first so that later taps (comment pick) see the same data the views show.
     */
    private fun bindOrder(order: OrderDetailBean) {
        lastOrderDetail = order
        bindAddress(order)
        bindLogistics(order)
        bindGoodsSection(order)
        bindShippingFee(order)
        bindCoupon(order)
        bindMeta(order)
        refreshBottomActions(order.status)
    }

    /** 底栏：1 仅提示；0/2/3/5 按钮 */
    private fun refreshBottomActions(status: Int?) {
        // A null status becomes -1, which matches no branch, so the whole bottom area stays
        // hidden.
        val st = status ?: -1
        // Hides everything first so that a status change on reload, such as 0 to 1, does not leave
        // old buttons visible.
        tvBottomTip?.visibility = View.GONE
        llBottomActions?.visibility = View.GONE
        btnCancelOrder?.visibility = View.GONE
        btnPay?.visibility = View.GONE
        btnConfirmReceive?.visibility = View.GONE
        btnComment?.visibility = View.GONE
        btnDeleteOrder?.visibility = View.GONE
        // Only one group shows per status: 0 cancel and pay, 1 only the tip, 2 confirm receive, 3
        // comment, 5 delete; 4 and unknown codes show nothing.
        when (st) {
            0 -> {
                llBottomActions?.visibility = View.VISIBLE
                btnCancelOrder?.visibility = View.VISIBLE
                btnPay?.visibility = View.VISIBLE
            }
            1 -> {
                tvBottomTip?.visibility = View.VISIBLE
            }
            2 -> {
                llBottomActions?.visibility = View.VISIBLE
                btnConfirmReceive?.visibility = View.VISIBLE
            }
            3 -> {
                llBottomActions?.visibility = View.VISIBLE
                btnComment?.visibility = View.VISIBLE
            }
            5 -> {
                llBottomActions?.visibility = View.VISIBLE
                btnDeleteOrder?.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The server takes the id as a string here, unlike the Int used by the detail request.
     */
    private fun postCancelOrder() {
        executeSignedPost(OrderCancelApi().setOrderId(orderIdStr).build()) {
            requestOrderDetail()
        }
    }

    private fun postConfirmReceive() {
        executeSignedPost(OrderConfirmReceiveApi().setOrderId(orderIdStr).build()) {
            requestOrderDetail()
        }
    }

    /**
     * Delete does not reload, because the order is gone; RESULT_OK lets a caller that used a
     * result launcher react.
     */
    private fun postDeleteOrder() {
        executeSignedPost(OrderDeleteApi().setOrderId(orderIdStr).build()) {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Shared path for the three order mutations; the loading dialog is closed on both the success
     * and the failure callbacks.
     */
    private fun executeSignedPost(api: IRequestApi, onSuccess: () -> Unit) {
        showLoadingDialog()
        EasyHttp.post(this)
            .api(api)
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    hideLoadingDialog()
                    // A business failure keeps the dialog closed, shows the message, and skips
                    // both the broadcast and onSuccess.
                    if (!result.isRequestSuccess) {
                        toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        return
                    }
                    // Broadcast before onSuccess, so the notice is sent even when onSuccess then
                    // finishes the activity.
                    sendBroadcast(Intent("MallOrderListChangedNotification"))
                    onSuccess()
                }

                override fun onHttpFail(throwable: Throwable) {
                    hideLoadingDialog()
                    super.onHttpFail(throwable)
                }
            })
    }

    /**
     * Blank parts are dropped; address parts join with no separator and name and phone with one
     * space.
     */
    private fun bindAddress(order: OrderDetailBean) {
        val tv = tvAddress ?: return
        // For example "Zhejiang", "Hangzhou", "", "No. 1" gives "ZhejiangHangzhouNo. 1".
        val addrLine = listOfNotNull(order.province, order.city, order.district, order.address)
            .filter { it.isNotBlank() }
            .joinToString("")
        val contactLine = listOfNotNull(order.name, order.phone)
            .filter { it.isNotBlank() }
            .joinToString(" ")
        // The contact line goes on a second line only when name or phone is present.
        val text = if (contactLine.isNotEmpty()) addrLine + "\n" + contactLine else addrLine
        // With no usable parts it shows the select-address prompt in the secondary colour instead
        // of an empty line.
        if (text.isBlank()) {
            tv.text = getString(R.string.mall_order_select_address)
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
        } else {
            tv.text = text
            tv.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
        }
    }

    /** 物流块：仅订单状态 2、3、4 展示。 */
    private fun bindLogistics(order: OrderDetailBean) {
        // Without the container view the whole logistics section is skipped.
        val ll = llLogistics ?: return
        val st = order.status
        val show = st == 2 || st == 3 || st == 4
        ll.visibility = if (show) View.VISIBLE else View.GONE
        // A hidden block keeps its old text, but it is not visible.
        if (!show) return

        val tvStatus = tvLogisticsStatus ?: return
        val tvDetail = tvLogisticsDetail ?: return
        val log = order.logistics
        // Shipped-type status but no logistics object: empty status text and a placeholder detail.
        if (log == null) {
            tvStatus.text = ""
            tvDetail.text = getString(R.string.mall_order_detail_logistics_empty)
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
            return
        }
        // The known carrier statuses map to colours; any other string, including null, gives null
        // and takes the fallback branch.
        val logisticsColor = when (log.status) {
            "FAILED" -> R.color.common_cancel_text_color
            "WAIT_ACCEPT", "ACCEPT" -> R.color.LabelColor
            "TRANSPORT", "DELIVERING" -> R.color.mall_order_status_orange
            "SIGN", "AGENT_SIGN" -> R.color.common_green_color
            else -> null
        }
        if (logisticsColor != null) {
            tvStatus.text = log.status_text.orEmpty()
            tvDetail.text = log.last_message.orEmpty()
            tvStatus.setTextColor(ContextCompat.getColor(this, logisticsColor))
        } else {
            // 未知物流状态时展示默认「已发货」文案
            tvStatus.text = getString(R.string.mall_order_detail_logistics_shipped_fallback)
            tvDetail.text = getString(R.string.mall_order_detail_logistics_detail_fallback)
            tvStatus.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
        }
    }

    /**
     * The status label is set before the goods container check, so it still updates if the
     * container is missing.
     */
    private fun bindGoodsSection(order: OrderDetailBean) {
        bindOrderStatus(order.status)
        val ll = llGoods ?: return
        // Cleared on every bind, so reloads rebuild the rows instead of adding to them.
        ll.removeAllViews()
        val items = order.items.orEmpty().filterNotNull()
        if (items.isEmpty()) return
        // A 1dp divider goes before every row except the first, so n rows get n-1 dividers.
        items.forEachIndexed { index, item ->
            if (index > 0) {
                ll.addView(View(this).apply {
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        resources.getDimensionPixelSize(R.dimen.dp_1)
                    )
                    setBackgroundColor(ContextCompat.getColor(this@OrderDetailActivity, R.color.line_color))
                })
            }
            // Inflated with the parent but not attached, so the row's layout params apply and
            // addView adds it once.
            val row = goodsInflater.inflate(R.layout.item_my_order_goods_row, ll, false)
            val iv = row.findViewById<ImageView>(R.id.iv_my_order_sku)
            GlideApp.with(this@OrderDetailActivity)
                .load(item.sku_image)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(iv)
            row.findViewById<TextView>(R.id.tv_my_order_product_name).text = item.product_name.orEmpty()
            row.findViewById<TextView>(R.id.tv_my_order_sku_name).text = item.sku_name.orEmpty()
            // A missing price shows as 0.00 and a missing quantity as 0.
            row.findViewById<TextView>(R.id.tv_my_order_item_price).text =
                getString(R.string.mall_product_price_yen) + formatMoney(item.price ?: 0.0)
            row.findViewById<TextView>(R.id.tv_my_order_item_qty).text =
                getString(R.string.mall_order_line_qty_fmt, item.number ?: 0)
            ll.addView(row)
        }
        // The total uses final_price, then total_price, then 0.0, whichever is first non-null.
        tvFinalPrice?.text = getString(R.string.mall_product_price_yen) +
            formatMoney(order.final_price ?: order.total_price ?: 0.0)
    }

    /**
     * 商品区状态文字与颜色：0 未付款、1/2/3/4 主色、5 橙色，其余显示状态码。
     */
    private fun bindOrderStatus(status: Int?) {
        // Without the status view the method changes nothing.
        val tv = tvGoodsStatus ?: return
        val st = status ?: -1
        // Any code outside 0 to 5, including null as -1, shows the raw code through the format
        // string in the secondary colour.
        val (text, color) = when (st) {
            0 -> getString(R.string.mall_order_status_unpaid) to ContextCompat.getColor(this, R.color.common_cancel_text_color)
            1 -> getString(R.string.mall_order_status_pending_ship) to ContextCompat.getColor(this, R.color.common_accent_color)
            2 -> getString(R.string.mall_order_status_shipped) to ContextCompat.getColor(this, R.color.common_accent_color)
            3 -> getString(R.string.mall_order_status_received) to ContextCompat.getColor(this, R.color.common_accent_color)
            4 -> getString(R.string.mall_order_status_finished) to ContextCompat.getColor(this, R.color.common_accent_color)
            5 -> getString(R.string.mall_order_status_closed) to ContextCompat.getColor(this, R.color.mall_order_status_orange)
            else -> getString(R.string.mall_order_item_status_fmt, st.toString()) to ContextCompat.getColor(this, R.color.text_color_secondary)
        }
        tv.text = text
        tv.setTextColor(color)
    }

    /** 运费：不大于 0 为包邮（绿色）；否则显示金额 */
    private fun bindShippingFee(order: OrderDetailBean) {
        // A missing fee counts as 0.0 and so shows as free shipping.
        val tv = tvShippingValue ?: return
        val shipping = order.shipping_fee ?: 0.0
        if (shipping <= 0.0) {
            tv.setText(R.string.mall_order_shipping_free)
            tv.setTextColor(ContextCompat.getColor(this, R.color.common_green_color))
        } else {
            // A fee of 10.0 shows as "10" and 10.5 as "10.50" (see formatShippingAmount).
            tv.text = getString(R.string.mall_order_detail_shipping_yuan, formatShippingAmount(shipping))
            tv.setTextColor(ContextCompat.getColor(this, R.color.common_cancel_text_color))
        }
    }

    /** 优惠券：已用券且有名称则展示名称；user_coupon_id 大于 0 时可点、展示右箭头；点击拉详情 → 底部弹窗 */
    private fun bindCoupon(order: OrderDetailBean) {
        // Without the coupon text view nothing is bound here, the listener included.
        val tv = tvCoupon ?: return
        val name = order.coupon_name?.trim().orEmpty()
        // use_coupon must be exactly true and the trimmed name non-empty; a used coupon with a
        // blank name shows as unused.
        val hasBound = (order.use_coupon == true) && name.isNotEmpty()
        val cid = order.user_coupon_id
        // A coupon can show its name and still not be tappable when user_coupon_id is null or 0 or
        // less.
        val clickable = hasBound && cid != null && cid > 0
        ivCouponArrow?.visibility = if (clickable) View.VISIBLE else View.GONE
        if (hasBound) {
            tv.text = name
            tv.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
        } else {
            tv.setText(R.string.mall_order_coupon_unused)
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
        }
        // The listener is replaced on every bind and captures this bind's clickable and cid; a tap
        // on a row that is not clickable returns at once.
        llCouponRow?.isClickable = clickable
        llCouponRow?.isFocusable = clickable
        llCouponRow?.setOnClickListener {
            if (!clickable || cid == null) return@setOnClickListener
            requestUserCouponDetail(cid)
        }
    }

    /**
     * A failed or empty response shows a toast and no sheet; the sheet opens only with a non-null
     * coupon.
     */
    private fun requestUserCouponDetail(userCouponId: Int) {
        EasyHttp.get(this)
            .api(GetUserCouponDetailApi().setUserCouponId(userCouponId).build())
            .request(object : HttpCallbackProxy<HttpData<GetCouponPublicApi.Bean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetCouponPublicApi.Bean>) {
                    if (!result.isRequestSuccess) {
                        toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        return
                    }
                    val bean = result.data ?: run {
                        toast(R.string.common_unknown_error)
                        return
                    }
                    OrderCouponDetailBottomSheet(this@OrderDetailActivity).apply {
                        setCoupon(bean)
                    }.show()
                }
            })
    }

    private fun bindMeta(order: OrderDetailBean) {
        // Kept in a field as well, for the copy button.
        detailOrderNo = order.order_no.orEmpty()
        tvMetaOrderNo?.text =
            getString(R.string.mall_order_detail_label_order_no) +
                "：" + detailOrderNo
        tvMetaCreated?.text =
            getString(R.string.mall_order_detail_label_created) +
                "：" + order.created_at.orEmpty()
        // The pay method is gated on the pay time, so an order with a method but no pay time shows
        // "not paid" on both lines.
        val hasPayTime = !order.payment_time.isNullOrBlank()
        tvMetaPayTime?.text =
            getString(R.string.mall_order_detail_label_pay_time) + "：" +
                if (hasPayTime) order.payment_time.orEmpty() else getString(R.string.mall_order_detail_not_paid)
        tvMetaPayMethod?.text =
            getString(R.string.mall_order_detail_label_pay_method) + "：" +
                if (hasPayTime) order.payment_method.orEmpty() else getString(R.string.mall_order_detail_not_paid)
        val hasDeliveryTime = !order.delivery_time.isNullOrBlank()
        tvMetaDelivery?.text =
            getString(R.string.mall_order_detail_label_delivery_time) + "：" +
                if (hasDeliveryTime) order.delivery_time.orEmpty() else getString(R.string.mall_order_detail_not_shipped)
        // A blank or missing carrier name falls back to the "none" text.
        val shipMethod = order.logistics?.company?.trim().orEmpty().ifEmpty {
            getString(R.string.mall_order_detail_ship_method_none)
        }
        tvMetaShipMethod?.text =
            getString(R.string.mall_order_detail_label_ship_method) + "：" + shipMethod
    }

    /**
     * Negative amounts show as 0.00; the decimal separator follows the default locale.
     */
    private fun formatMoney(p: Double): String =
        String.format(Locale.getDefault(), "%.2f", p.coerceAtLeast(0.0))

    /**
     * Whole amounts drop the decimals, because the value equals its Long truncation; others keep
     * two decimals.
     */
    private fun formatShippingAmount(fee: Double): String {
        val longValue = fee.toLong()
        return if (fee == longValue.toDouble()) {
            longValue.toString()
        } else {
            String.format(Locale.getDefault(), "%.2f", fee)
        }
    }

    /**
     * The Intent holds the channel enum name; a name that does not parse gives null and nothing
     * starts.
     */
    private fun tryStartPendingPay() {
        val raw = intent.getStringExtra(EXTRA_PENDING_PAY).orEmpty().ifBlank { return }
        // Reached only after a successful load, so the id is already set here.
        if (orderIdStr.isBlank()) return
        runCatching { MallPayChannel.valueOf(raw) }.getOrNull()?.let { channel ->
            intent.removeExtra(EXTRA_PENDING_PAY)
            // The extra is removed just before, so later reloads, such as onResume after returning
            // from payment, do not start payment again.
            MallPaymentHelper.startPay(this, orderIdStr, channel)
        }
    }

    companion object {
        /**
         * Tag for the raw detail JSON log.
         */
        private const val LOG_TAG = "OrderDetail"

        /**
         * Read as a string in initData, but it must parse as an Int for the detail request.
         */
        const val EXTRA_ORDER_ID = "extra_mall_order_id"
        const val EXTRA_PENDING_PAY = "extra_mall_pending_pay"

        /**
         * The order id goes in as a string; the pay channel goes in by enum name and is read back
         * with valueOf in tryStartPendingPay.
         */
        fun start(context: Context, orderId: String, pendingPay: MallPayChannel? = null) {
            context.startActivity(Intent(context, OrderDetailActivity::class.java).apply {
                putExtra(EXTRA_ORDER_ID, orderId)
                // When pendingPay is null the extra is left out, so the detail only displays and
                // no payment starts.
                if (pendingPay != null) {
                    putExtra(EXTRA_PENDING_PAY, pendingPay.name)
                }
            })
        }
    }
}
