/*
 * Shows an order-confirmation screen for one or more cart lines passed as JSON in the launching
 * intent, then creates the order on the server. initData decodes the lines and renders one row per
 * line. It then fetches the default address and, for logged-in users, a coupon list; each response
 * rewrites the shared fields defaultAddress, selectedCoupon and shippingFeeYuan. Each change to
 * those fields is followed by a rebind of its row and a call to updatePayableTotal, which
 * recomputes the total from scratch. Submitting posts the address, shipping fee, cart ids, sku
 * quantities, note and optional coupon, then opens the payment-method dialog.
 */
package com.cybeto.caihonglvxing.ui.activity.mall

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.address.GetAddressDefaultApi
import com.cybeto.caihonglvxing.http.api.address.GetAddressListApi
import com.cybeto.caihonglvxing.http.api.coupon.GetCouponPublicApi
import com.cybeto.caihonglvxing.http.api.order.CreateOrderApi
import com.cybeto.caihonglvxing.http.api.order.OrderCreateItem
import com.cybeto.caihonglvxing.http.api.order.OrderCreateResult
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.address.AddressListActivity
import com.cybeto.caihonglvxing.ui.dialog.ChoosePayMethodDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import java.util.Locale
import kotlin.math.max

/**
 * 商城确认订单：多商品合计下单。
 */
class OrderConfirmActivity : AppActivity() {

    companion object {
        private const val EXTRA_CART_JSON = "extra_order_cart_json"

        /**
         * Does nothing for an empty list, so the screen is never opened without goods. The lines
         * travel serialized by the Gson singleton and are read back by readCartLines.
         */
        fun start(context: Context, lines: List<OrderCartLine>) {
            if (lines.isEmpty()) return
            context.startActivity(
                Intent(context, OrderConfirmActivity::class.java).apply {
                    putExtra(EXTRA_CART_JSON, GsonFactory.getSingletonGson().toJson(lines))
                },
            )
        }

        /**
         * Returns an empty list when the extra is missing, fails to parse or parses to null.
         * initData treats that empty result as a load failure and finishes the activity.
         */
        fun readCartLines(intent: Intent): List<OrderCartLine> {
            val json = intent.getStringExtra(EXTRA_CART_JSON) ?: return emptyList()
            return try {
                // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
                // OrderCartLine objects rather than maps.
                val t = object : TypeToken<List<OrderCartLine>>() {}.type
                GsonFactory.getSingletonGson().fromJson(json, t) ?: emptyList()
            } catch (_: Exception) {
                emptyList()
            }
        }
    }

    private val llGoods: LinearLayout? by lazyFindViewById(R.id.ll_order_goods_container)
    private val tvAddress: TextView? by lazyFindViewById(R.id.tv_order_address)
    private val tvShipping: TextView? by lazyFindViewById(R.id.tv_order_shipping_value)
    private val ivShippingHelp: ImageView? by lazyFindViewById(R.id.iv_order_shipping_help)
    private val tvCoupon: TextView? by lazyFindViewById(R.id.tv_order_coupon_value)
    private val tvRemark: TextView? by lazyFindViewById(R.id.tv_order_remark_value)
    private val tvPayableTotal: TextView? by lazyFindViewById(R.id.tv_order_payable_total)
    private val llAddressCard: LinearLayout? by lazyFindViewById(R.id.ll_order_card_address)
    private val llCouponCard: LinearLayout? by lazyFindViewById(R.id.ll_order_card_coupon)
    private val llRemarkCard: LinearLayout? by lazyFindViewById(R.id.ll_order_card_remark)
    private val btnPayNow: TextView? by lazyFindViewById(R.id.btn_order_pay_now)

    /**
     * Filled once in initData and read by the goods rows, the subtotal and the submit request.
     */
    private var cartLines: List<OrderCartLine> = emptyList()

    /** 当前收货地址（默认地址或手动选择）。 */
    private var defaultAddress: GetAddressListApi.Bean? = null

    /** 当前选中优惠券（必须满足门槛）。 */
    private var selectedCoupon: GetCouponPublicApi.Bean? = null

    /** 运费（元）：默认包邮 0；新疆/西藏固定 10。 */
    private var shippingFeeYuan: Int = 0

    private var remark: String = ""

    /**
     * Receives the address picked in AddressListActivity as JSON. A cancelled result, a blank
     * extra or a parse failure leaves the current address unchanged.
     */
    private val addressSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val json = res.data?.getStringExtra("extra_address_list_selected_json").orEmpty()
        if (json.isBlank()) return@registerForActivityResult
        try {
            val picked = GsonFactory.getSingletonGson().fromJson(json, GetAddressListApi.Bean::class.java)
            defaultAddress = picked
            bindAddressRow()
            // Shipping is recomputed before the total because updatePayableTotal reads
            // shippingFeeYuan.
            updateShippingDisplay()
            updatePayableTotal()
        } catch (_: Exception) {
        }
    }

    private val couponSelectLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@registerForActivityResult
        val json = res.data?.getStringExtra("extra_my_coupon_selected_json").orEmpty()
        if (json.isBlank()) return@registerForActivityResult
        try {
            val picked = GsonFactory.getSingletonGson().fromJson(json, GetCouponPublicApi.Bean::class.java)
            val goodsYuan = computeGoodsSubtotal()
            // The threshold is strict. With a 100.00 subtotal, a coupon whose min_spend is 100.0
            // is refused and the previous selection stays.
            if (goodsYuan <= (picked.min_spend ?: 0.0)) {
                toast(R.string.mall_order_coupon_threshold_not_met)
                return@registerForActivityResult
            }
            selectedCoupon = picked
            bindCouponRow()
            updatePayableTotal()
        } catch (_: Exception) {
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_order_confirm

    override fun initView() {
        setTitle(R.string.mall_order_confirm_title)
        llAddressCard?.setOnClickListener {
            addressSelectLauncher.launch(AddressListActivity.createIntentForSelect(this))
        }
        llCouponCard?.setOnClickListener {
            couponSelectLauncher.launch(MyCouponActivity.createIntentForSelect(this))
        }
        llRemarkCard?.setOnClickListener { showRemarkDialog() }
        btnPayNow?.setOnClickListener { submitCreateOrder() }
        ivShippingHelp?.setOnClickListener {
            AlertDialog.Builder(this)
                .setMessage(R.string.mall_order_shipping_policy_message)
                .setPositiveButton(R.string.common_confirm, null)
                .show()
        }
    }

    /**
     * Address and coupon loads run in parallel. The payable total text is first written by
     * whichever of their callbacks calls updatePayableTotal first.
     */
    override fun initData() {
        cartLines = readCartLines(intent)
        if (cartLines.isEmpty()) {
            toast(R.string.mall_product_detail_load_fail)
            finish()
            return
        }
        inflateGoods()
        bindCouponRow()
        bindRemarkRow()
        loadDefaultAddress()
        loadMyCouponsAndAutoSelect()
    }

    /**
     * 已登录时拉取券列表（status = 0），并预选满足门槛、优惠最大的一张。
     */
    private fun loadMyCouponsAndAutoSelect() {
        // Guests skip the request, so selectedCoupon stays null and the coupon row keeps the
        // no-coupon text bound just before in initData.
        if (!UserCacheManager.userIsLogin) return
        // Only the first page of at most 50 coupons with status 0 is considered for
        // auto-selection.
        EasyHttp.get(this)
            .api(
                GetCouponPublicApi().setPage(1).setPageSize(50).setStatus(0).build(),
            )
            .request(object : HttpCallbackProxy<HttpData<List<GetCouponPublicApi.Bean>>>(this) {
                override fun onHttpSuccess(data: HttpData<List<GetCouponPublicApi.Bean>>) {
                    // An unsuccessful response leaves the current coupon selection as it is.
                    if (!data.isRequestSuccess()) return
                    val list = data.getData().orEmpty().filterNotNull()
                    val sub = computeGoodsSubtotal()
                    selectedCoupon = pickBestEligibleCoupon(list, sub)
                    bindCouponRow()
                    updatePayableTotal()
                }
            })
    }

    /**
     * @return 购物车可用优惠额（元）最大且满足门槛的一张；无则 `null`。
     */
    private fun pickBestEligibleCoupon(
        coupons: List<GetCouponPublicApi.Bean>,
        goodsTotal: Double,
    ): GetCouponPublicApi.Bean? {
        // bestDiscount starts at 0.0 and the comparison is strict. A coupon worth nothing is
        // therefore never chosen, and on ties the earlier coupon in the list wins.
        var best: GetCouponPublicApi.Bean? = null
        var bestDiscount = 0.0
        for (c in coupons) {
            if (goodsTotal <= (c.min_spend ?: 0.0)) continue
            val d = computeCouponDiscountForCompare(c, goodsTotal)
            if (d > bestDiscount) {
                bestDiscount = d
                best = c
            }
        }
        return best
    }

    /**
     * type 1 为满减金额，其余按折扣率计算优惠额（元）。
     */
    private fun computeCouponDiscountForCompare(coupon: GetCouponPublicApi.Bean, goodsTotal: Double): Double {
        // Example: a rate of 85 on a 200.00 subtotal gives 200 - 170 = 30.00. A missing rate
        // defaults to 100, which means zero discount.
        return when (coupon.type) {
            1 -> coupon.value ?: 0.0
            else -> goodsTotal - goodsTotal * (coupon.discount_rate ?: 100.0) * 0.01
        }
    }

    private fun loadDefaultAddress() {
        EasyHttp.get(this)
            .api(GetAddressDefaultApi().build())
            .request(object : HttpCallbackProxy<HttpData<GetAddressListApi.Bean>>(this) {
                override fun onHttpSuccess(data: HttpData<GetAddressListApi.Bean>) {
                    // A failed lookup clears the address. The row then prompts for a selection and
                    // shipping falls back to free.
                    if (!data.isRequestSuccess()) {
                        defaultAddress = null
                        bindAddressRow()
                        updateShippingDisplay()
                        updatePayableTotal()
                        return
                    }
                    defaultAddress = data.getData()
                    bindAddressRow()
                    updateShippingDisplay()
                    updatePayableTotal()
                }
            })
    }

    private fun bindAddressRow() {
        val tv = tvAddress ?: return
        val a = defaultAddress
        if (a == null) {
            tv.setText(R.string.mall_order_select_address)
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
            return
        }
        // Region parts are concatenated with no separator, while name and phone are joined with a
        // space on a second line. Null or blank parts are dropped.
        val addrLine = listOfNotNull(a.province, a.city, a.district, a.address)
            .filter { it.isNotBlank() }
            .joinToString("")
        val nameLine = listOfNotNull(a.name, a.phone).filter { it.isNotBlank() }.joinToString(" ")
        val text = if (nameLine.isNotBlank()) "$addrLine\n$nameLine" else addrLine
        // If every part is blank, the prompt text is shown, though still in the label colour.
        tv.text = if (text.isBlank()) getString(R.string.mall_order_select_address) else text
        tv.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
    }

    private fun updateShippingDisplay() {
        val tv = tvShipping ?: return
        val province = defaultAddress?.province.orEmpty()
        // Matching is by substring on the province name, so only the two named provinces cost 10.
        // With no address the province is empty and shipping is 0.
        shippingFeeYuan = if (province.contains("新疆") || province.contains("西藏")) {
            10
        } else {
            0
        }
        if (shippingFeeYuan == 0) {
            tv.setText(R.string.mall_order_shipping_free)
        } else {
            tv.text = getString(R.string.mall_order_shipping_money, shippingFeeYuan)
        }
    }

    /**
     * Clearing the container first prevents duplicate rows if this runs again.
     */
    private fun inflateGoods() {
        val container = llGoods ?: return
        container.removeAllViews()
        val inflater = LayoutInflater.from(this)
        cartLines.forEach { l ->
            val row = inflater.inflate(R.layout.item_order_confirm_goods, container, false)
            GlideApp.with(this)
                .load(l.sku_picture)
                .placeholder(R.drawable.placeholder)
                .centerCrop()
                .into(row.findViewById<ImageView>(R.id.iv_order_goods_sku))
            row.findViewById<TextView>(R.id.tv_order_goods_product_name).text = l.product_name.orEmpty()
            row.findViewById<TextView>(R.id.tv_order_goods_sku_name).text = l.sku_name.orEmpty()
            // Uses the same price rule as computeGoodsSubtotal: a discount price counts only when
            // above zero, otherwise the original price is shown, or 0.00 if both are missing.
            val price = l.discount_price?.takeIf { it > 0.0 } ?: l.original_price
            row.findViewById<TextView>(R.id.tv_order_goods_price).text =
                getString(R.string.mall_product_price_yen) + formatMoney(price ?: 0.0)
            row.findViewById<TextView>(R.id.tv_order_goods_qty)
                .text = getString(R.string.mall_order_quantity_fmt, l.number)
            container.addView(row)
        }
    }

    private fun bindCouponRow() {
        val tv = tvCoupon ?: return
        val c = selectedCoupon
        if (c == null) {
            tv.setText(R.string.mall_order_no_coupon)
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
            return
        }
        // The tag follows the same type split as computeCouponDiscountForCompare: type 1 is
        // labelled as a fixed reduction and any other type as a discount.
        val tag = if (c.type == 1) "[满减]" else "[折扣]"
        tv.text = tag + (c.name.orEmpty())
        tv.setTextColor(ContextCompat.getColor(this, R.color.common_cancel_text_color))
    }

    private fun bindRemarkRow() {
        val tv = tvRemark ?: return
        if (remark.isBlank()) {
            tv.setText(R.string.mall_order_remark_hint)
            tv.setTextColor(ContextCompat.getColor(this, R.color.text_color_secondary))
        } else {
            tv.text = remark
            tv.setTextColor(ContextCompat.getColor(this, R.color.LabelColor))
        }
    }

    private fun showRemarkDialog() {
        val input = EditText(this).apply {
            setText(remark)
            setSelection(remark.length)
            hint = getString(R.string.mall_order_remark_hint)
            val pad = resources.getDimensionPixelSize(R.dimen.dp_16)
            setPadding(pad, pad / 2, pad, pad / 2)
        }
        // Confirming stores the trimmed text and closing leaves remark untouched. The note is kept
        // only in memory and is sent as the user note when the order is created.
        AlertDialog.Builder(this)
            .setTitle(R.string.mall_order_remark_dialog_title)
            .setView(input)
            .setNegativeButton(R.string.common_close, null)
            .setPositiveButton(R.string.common_confirm) { _, _ ->
                remark = input.text?.toString()?.trim().orEmpty()
                bindRemarkRow()
            }
            .show()
    }

    private fun computeGoodsSubtotal(): Double {
        // Example: discount_price 0.0, original_price 59.9 and number 2 contribute 119.8 to the
        // sum.
        return cartLines.sumOf { l ->
            val p = l.discount_price?.takeIf { it > 0.0 } ?: l.original_price ?: 0.0
            p * l.number
        }
    }

    /**
     * 应付：商品小计 + 运费，满足门槛时再按优惠券减免，最低为 0。
     */
    private fun updatePayableTotal() {
        val goods = computeGoodsSubtotal()
        var total = goods + shippingFeeYuan
        val coupon = selectedCoupon
        // The threshold checks the goods subtotal only, but the reduction applies to goods plus
        // shipping. For example, 200.00 goods plus 10 shipping at an 85 rate gives 210 × 0.85 =
        // 178.50. Types other than 1 and 2 leave the total unchanged.
        if (coupon != null && goods > (coupon.min_spend ?: 0.0)) {
            when (coupon.type) {
                1 -> total -= coupon.value ?: 0.0
                2 -> total *= (coupon.discount_rate ?: 100.0) * 0.01
                else -> {
                }
            }
        }
        // A fixed reduction larger than the total is clamped here, so the displayed amount never
        // goes negative.
        total = max(0.0, total)
        tvPayableTotal?.text = getString(R.string.mall_order_total_fmt, formatMoney(total))
    }

    /**
     * Negative amounts are also shown as 0.00. The default locale decides the decimal separator,
     * so some locales print a comma.
     */
    private fun formatMoney(amount: Double): String =
        String.format(Locale.getDefault(), "%.2f", max(0.0, amount))

    private fun submitCreateOrder() {
        val addr = defaultAddress
        if (addr == null) {
            toast(R.string.mall_order_select_address_toast)
            return
        }
        // Blank or missing cart ids are dropped from cartIds. Every line, with or without a cart
        // id, is still sent through items with its sku and quantity.
        val cartIds = cartLines.mapNotNull { it.cart_id?.takeIf { id -> id.isNotBlank() } }
        val items = cartLines.map { OrderCreateItem(it.sku_id, it.number) }
        // The button is disabled to block repeated taps and re-enabled in onHttpEnd when the
        // request finishes.
        btnPayNow?.isEnabled = false
        // The user coupon id is set only when a coupon is selected. The shipping fee sent is the
        // value computed locally from the province.
        EasyHttp.post(this)
            .api(
                CreateOrderApi()
                    .setAddressId(addr.id)
                    .setShippingFeeYuan(shippingFeeYuan)
                    .setCartIds(cartIds)
                    .setItems(items)
                    .setUserNote(remark)
                    .let { api -> selectedCoupon?.let { coupon -> api.setUserCouponId(coupon.id) } ?: api }
                    .build(),
            )
            .request(object : HttpCallbackProxy<HttpData<OrderCreateResult>>(this) {
                override fun onHttpEnd(api: IRequestApi) {
                    super.onHttpEnd(api)
                    btnPayNow?.isEnabled = true
                }

                override fun onHttpSuccess(data: HttpData<OrderCreateResult>) {
                    if (!data.isRequestSuccess()) {
                        toast(data.getMessage().orEmpty().ifEmpty { getString(R.string.common_unknown_error) })
                        return
                    }
                    val orderId = data.getData()?.orderIdString().orEmpty()
                    if (orderId.isBlank()) {
                        toast(R.string.common_unknown_error)
                        return
                    }
                    // The broadcast lets other screens refresh their cart before the
                    // payment-method dialog opens. Choosing a channel opens the order detail with
                    // that channel and closes this screen.
                    sendBroadcast(Intent("MallCartChangedNotification"))
                    ChoosePayMethodDialog(this@OrderConfirmActivity) { channel ->
                        OrderDetailActivity.start(this@OrderConfirmActivity, orderId, channel)
                        finish()
                    }.show()
                }
            })
    }
}
