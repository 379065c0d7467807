/*
 * Shows a bottom-sheet dialog where the user picks one product SKU by choosing a value in each
 * spec and setting a quantity. The primary button then either posts that SKU to the cart or opens
 * order confirmation with a single line. show() inflates and binds fresh views, docks the window
 * at the bottom, and loads the spec/SKU lists with a GET request. The first SKU becomes the
 * default, and the grid of spec option cells is built from the specs. Spec clicks change the
 * selected flags on the spec value items themselves and then look up the SKU whose value ids
 * match. State is shared through skuList, specList, selectedSku, quantity and those flags.
 * refreshSkuHeader and updateBottomButtonState read that state, so they are called after every
 * change to it.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.product.AddProductCartApi
import com.cybeto.caihonglvxing.http.api.product.GetProductSpecsSkusApi
import com.cybeto.caihonglvxing.http.exception.ResultException
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.mall.OrderCartLine
import com.cybeto.caihonglvxing.ui.activity.mall.OrderConfirmActivity
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

import java.util.Locale

import timber.log.Timber

/**
 * 商品「选择规格」底部弹窗：数据来自 product/specs_skus，支持加入购物车与立即购买。
 */
class ChooseProductSkuDialog(
    private val activity: AppActivity,
    val enterFrom: SkuEnterFrom,
    val productId: Int,
    private val mainPictureUrl: String?,
    private val productName: String?
) {
    /**
     * Decides which submit path the primary button runs and which label it shows when enabled.
     */
    enum class SkuEnterFrom {
        ADD_CART,
        BUY_NOW
    }

    /**
     * Created once per instance and reused by every show(). The content views are inflated again
     * on each show(), and the view fields below are rebound to them.
     */
    private val dialog: Dialog = Dialog(activity)
    /**
     * The view fields stay null until bindViews runs. Most later access goes through ?., so calls
     * made before binding do nothing.
     */
    private var ivPreview: ImageView? = null
    private var btnClose: ImageButton? = null
    private var tvPrice: TextView? = null
    private var tvSkuName: TextView? = null
    private var btnMinus: TextView? = null
    private var tvQty: TextView? = null
    private var btnPlus: TextView? = null
    private var tvStock: TextView? = null
    private var llMiddle: LinearLayout? = null
    private var btnPrimary: TextView? = null

    /** 解析后的 SKU 列表 */
    private var skuList: List<GetProductSpecsSkusApi.SkuItem> = emptyList()
    /**
     * Each value's selected flag is changed in place and holds the current choice for its spec.
     * The grid and the SKU lookup both read these flags.
     */
    private var specList: List<GetProductSpecsSkusApi.SpecItem> = emptyList()

    /** 当前选中的 SKU（价格/库存/下单等与之绑定） */
    private var selectedSku: GetProductSpecsSkusApi.SkuItem? = null
    /**
     * The minus button keeps this at 1 or more, and the plus button has no upper bound. Stock is
     * compared against it when the header and button are refreshed and again on submit.
     */
    private var quantity: Int = 1

    /**
     * Set just before the first request, so later show() calls can reuse the loaded lists.
     */
    private var specsSkusRequested = false

    /**
     * Read-only view of the loaded SKUs. It is empty before the request finishes, after a failure,
     * or when the server returns none.
     */
    val skus: List<GetProductSpecsSkusApi.SkuItem>
        get() = skuList

    val specs: List<GetProductSpecsSkusApi.SpecItem>
        get() = specList

    fun show() {
        val root = LayoutInflater.from(activity).inflate(R.layout.dialog_choose_product_sku, null, false)
        val screenH = activity.resources.displayMetrics.heightPixels
        // Example: on a 2400 px tall screen the dialog is 1920 px high.
        val dialogH = (screenH * 0.8f).toInt()
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dialogH
        )
        bindViews(root)
        dialog.setContentView(root)
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.apply {
            addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            setDimAmount(0.5f)
            // Forces the window to full width and the same 80% height as the root layout params,
            // no matter how the content measures.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogH)
            setGravity(Gravity.BOTTOM)
            // The transparent window background lets the layout's own background show without the
            // default dialog frame around it.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        dialog.show()
        // The spec/SKU request runs on the first show() of this instance, and again while no SKUs
        // are loaded. Later shows fill the fresh views from the lists already loaded.
        if (!specsSkusRequested || skuList.isEmpty()) {
            specsSkusRequested = true
            requestSpecsSkus()
        } else {
            buildSpecMiddleUi()
            refreshSkuHeader()
            updateBottomButtonState()
        }
    }

    /**
     * Must run before setContentView is used, because every refresh method writes into the fields
     * it assigns.
     */
    private fun bindViews(root: View) {
        ivPreview = root.findViewById(R.id.iv_choose_sku_preview)
        btnClose = root.findViewById(R.id.btn_choose_sku_close)
        tvPrice = root.findViewById(R.id.tv_choose_sku_price)
        tvSkuName = root.findViewById(R.id.tv_choose_sku_name)
        btnMinus = root.findViewById(R.id.btn_choose_sku_minus)
        tvQty = root.findViewById(R.id.tv_choose_sku_qty)
        btnPlus = root.findViewById(R.id.btn_choose_sku_plus)
        tvStock = root.findViewById(R.id.tv_choose_sku_stock)
        llMiddle = root.findViewById(R.id.ll_choose_sku_middle_content)
        btnPrimary = root.findViewById(R.id.btn_choose_sku_primary)

        btnClose?.setOnClickListener { dismiss() }
        btnMinus?.setOnClickListener {
            // Quantity never drops below 1, so a single press at 1 does nothing.
            if (quantity > 1) {
                quantity--
                refreshSkuHeader()
                updateBottomButtonState()
            }
        }
        btnPlus?.setOnClickListener {
            // There is no stock cap here. Going past stock turns the quantity red and disables the
            // primary button through the two refreshes.
            quantity++
            refreshSkuHeader()
            updateBottomButtonState()
        }
        btnPrimary?.setOnClickListener {
            onPrimaryClick()
        }
    }

    private fun dismiss() {
        dialog.dismiss()
    }

    /**
     * The button is disabled while no SKUs are loaded or the quantity exceeds stock. The submit
     * methods still repeat both checks.
     */
    private fun onPrimaryClick() {
        when (enterFrom) {
            SkuEnterFrom.ADD_CART -> submitAddToCart()
            SkuEnterFrom.BUY_NOW -> submitBuyNow()
        }
    }

    /**
     * A null stock counts as 0, so a SKU without a stock value cannot be bought. The dialog is
     * dismissed before order confirmation starts with a one-line list.
     */
    private fun submitBuyNow() {
        val sku = selectedSku
        if (sku == null) {
            toast(R.string.mall_sku_no_config)
            return
        }
        val stock = sku.stock ?: 0
        if (quantity > stock) {
            toast(R.string.mall_sku_out_of_stock)
            return
        }
        dismiss()
        val line = OrderCartLine(
            product_id = productId,
            product_name = productName,
            sku_id = sku.id,
            sku_name = sku.name,
            sku_picture = sku.picture,
            discount_price = sku.discount_price,
            original_price = sku.original_price,
            stock = stock,
            number = quantity
        )
        OrderConfirmActivity.start(activity, listOf(line))
    }

    /**
     * The dialog closes only when the response reports success. Otherwise it stays open with a
     * toast, so the user can change the choice and retry.
     */
    private fun submitAddToCart() {
        val sku = selectedSku
        if (sku == null) {
            toast(R.string.mall_sku_no_config)
            return
        }
        val stock = sku.stock ?: 0
        if (quantity > stock) {
            toast(R.string.mall_sku_out_of_stock)
            return
        }
        EasyHttp.post(activity)
            .api(
                AddProductCartApi()
                    .setProductId(productId)
                    .setSkuId(sku.id)
                    .setNumber(quantity)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any>>(activity) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess) {
                        dismiss()
                        toast(R.string.mall_sku_added_to_cart)
                    } else {
                        // Uses the server message when there is one, and the generic request error
                        // text when it is empty.
                        var message: CharSequence = result.message
                        if (message.length == 0) {
                            message = activity.getString(R.string.status_layout_error_request)
                        }
                        toast(message)
                    }
                }
            })
    }

    /**
     * A productId of 0 or less only logs and returns. Nothing is requested or refreshed, and
     * specsSkusRequested stays true.
     */
    private fun requestSpecsSkus() {
        if (productId <= 0) {
            Timber.tag(LOG_TAG).w("productId=$productId 无效，跳过 product/specs_skus")
            return
        }
        EasyHttp.get(activity)
            .api(GetProductSpecsSkusApi().setProductId(productId).build())
            .request(object : HttpCallbackProxy<HttpData<GetProductSpecsSkusApi.DataBean>>(activity) {
                override fun onHttpSuccess(result: HttpData<GetProductSpecsSkusApi.DataBean>) {
                    // All state changes and view updates are wrapped so they run on the main
                    // thread.
                    activity.runOnUiThread {
                        val data = result.data
                        // A null data body is treated the same as an empty list for both skus and
                        // specs.
                        skuList = data?.skus ?: emptyList()
                        specList = data?.specs ?: emptyList()
                        Timber.tag(LOG_TAG).d(
                            "product/specs_skus id=$productId ok, skus=${skuList.size}, specs=${specList.size}"
                        )
                        // With no SKUs, the grid is cleared and the header and button fall back to
                        // their empty states. Because skuList stays empty, the next show()
                        // requests again.
                        if (skuList.isEmpty()) {
                            toast(R.string.mall_sku_no_config)
                            llMiddle?.removeAllViews()
                            refreshSkuHeader()
                            updateBottomButtonState()
                            return@runOnUiThread
                        }
                        // The default selection must come before the grid is built, because each
                        // cell's style is read from the selected flags it sets.
                        applyDefaultSkuSelection()
                        buildSpecMiddleUi()
                        refreshSkuHeader()
                        updateBottomButtonState()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Resets every list and the selection so the dialog shows its empty state. The
                    // empty skuList also makes the next show() request again.
                    super.onHttpFail(throwable)
                    activity.runOnUiThread {
                        skuList = emptyList()
                        specList = emptyList()
                        selectedSku = null
                        llMiddle?.removeAllViews()
                        refreshSkuHeader()
                        updateBottomButtonState()
                    }
                    Timber.tag(LOG_TAG).e(throwable, "product/specs_skus id=$productId 请求失败")
                    // Only ResultException carries the server's response body. Its code, msg and
                    // data are logged as one JSON object, and other errors stop after the error
                    // log.
                    val ex = throwable as? ResultException ?: return
                    val hd = ex.httpData
                    val gson = GsonFactory.getSingletonGson()
                    Timber.tag(LOG_TAG).i(
                        "product/specs_skus 接口返回(非成功)\n${
                            gson.toJson(
                                linkedMapOf(
                                    "code" to hd.code,
                                    "msg" to hd.message,
                                    "data" to hd.data
                                )
                            )
                        }"
                    )
                }
            })
    }

    /** 默认选中第一个 SKU，并同步各规格选中态 */
    private fun applyDefaultSkuSelection() {
        // Example: if the first SKU has spec_values with ids {3, 7}, value 3 in one spec and value
        // 7 in another become selected, and every other value is cleared. A spec whose values
        // contain neither id ends up with nothing selected.
        val first = skuList.firstOrNull() ?: return
        selectedSku = first
        quantity = 1
        // A null spec_values gives an empty set, which clears every flag.
        val targetIds = first.spec_values?.map { it.id }?.toSet() ?: emptySet()
        specList.forEach { spec ->
            spec.values?.forEach { v ->
                v.selected = v.id in targetIds
            }
        }
    }

    /** 当前规格按钮选中态与某条 SKU 的 spec_values 完全一致 */
    private fun findSkuBySpecSelection(): GetProductSpecsSkusApi.SkuItem? {
        // Collects one selected value id per spec. It returns null as soon as any spec has null
        // values or no selected value.
        val selectedIds = mutableSetOf<Int>()
        for (spec in specList) {
            val vals = spec.values ?: return null
            val sel = vals.firstOrNull { it.selected } ?: return null
            selectedIds.add(sel.id)
        }
        // The sizes differ when two specs share a value id, because the set removes the duplicate.
        if (selectedIds.size != specList.size) return null
        // Matching is set equality. Selections {3, 7} match a SKU listing {7, 3}, but not one with
        // {3, 7, 9}.
        return skuList.firstOrNull { sku ->
            (sku.spec_values?.map { it.id }?.toSet() ?: emptySet()) == selectedIds
        }
    }

    /** 中间区：纯文本「规格名」+ FlexboxLayout 均分 3 列（按行 flex_start 排列） */
    private fun buildSpecMiddleUi() {
        // Clears and rebuilds the whole grid each time. Spec clicks rely on this, since cells are
        // not restyled one by one.
        val ll = llMiddle ?: return
        ll.removeAllViews()
        if (specList.isEmpty()) return
        val ctx = activity

        specList.forEachIndexed { specIndex, spec ->
            ll.addView(
                TextView(ctx).apply {
                    text = spec.name ?: ""
                    setTextColor(ContextCompat.getColor(ctx, R.color.LabelColor))
                    textSize = 16f
                    setTypeface(typeface, Typeface.BOLD)
                    layoutParams = LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    ).apply {
                        // Every spec group after the first gets a top gap, which separates it from
                        // the previous group's last row.
                        topMargin = if (specIndex > 0) dp(ctx, SPEC_MIDDLE_PADDING_DP) else 0
                        bottomMargin = dp(ctx, SPEC_COLUMN_GAP_DP)
                    }
                }
            )

            // Wrapping plus fixed-width cells gives rows of SPEC_COLUMNS cells.
            val flex = FlexboxLayout(ctx).apply {
                // 自动换行，左对齐
                flexWrap = FlexWrap.WRAP
                justifyContent = JustifyContent.FLEX_START
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            spec.values?.forEach { value ->
                flex.addView(createSpecValueView(spec, value))
            }
            ll.addView(flex)
        }
    }

    /** 每格宽度为可用宽度扣除列间距后的三等分，列间距见 [SPEC_COLUMN_GAP_DP] */
    private fun specOptionCellWidthPx(): Int {
        val ctx = activity
        val gap = dp(ctx, SPEC_COLUMN_GAP_DP)
        val llW = llMiddle?.let { ll ->
            if (ll.width > 0) {
                ll.width - ll.paddingLeft - ll.paddingRight
            } else {
                (ctx.resources.displayMetrics.widthPixels - dp(ctx, SPEC_MIDDLE_PADDING_DP) * 2)
                    .coerceAtLeast(gap * (SPEC_COLUMNS - 1))
            }
        } ?: (ctx.resources.displayMetrics.widthPixels - dp(ctx, SPEC_MIDDLE_PADDING_DP) * 2)
            .coerceAtLeast(gap * (SPEC_COLUMNS - 1))
        // Example: if dp gives 24 px for the gap and 36 px for the padding on a 1080 px screen,
        // llW is 1008 and the cell is (1008 - 72) / 3 = 312. Three cells plus their 24 px right
        // margins fill exactly 1008.
        return ((llW - gap * SPEC_COLUMNS) / SPEC_COLUMNS).coerceAtLeast(1)
    }

    /**
     * Returns a picture tile when the value has a non-blank picture, and a text chip otherwise.
     * Both use the same cell width and right/bottom margins, and both route clicks to
     * onSpecValueClicked.
     */
    private fun createSpecValueView(
        spec: GetProductSpecsSkusApi.SpecItem,
        value: GetProductSpecsSkusApi.SpecValueItem
    ): View {
        val ctx = activity
        val cw = specOptionCellWidthPx()
        val gap = dp(ctx, SPEC_COLUMN_GAP_DP)
        // Only right and bottom margins are set, so the first column sits flush with the
        // container's left edge.
        val cellLp = FlexboxLayout.LayoutParams(cw, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 0, gap, gap)
        }
        val hasImg = !value.picture.isNullOrBlank()
        if (hasImg) {
            val pad = dp(ctx, 4f)
            // The image square is the cell width minus padding, but never less than 48 dp, so on
            // narrow cells it can be wider than the cell.
            val imgSide = (cw - pad * 2).coerceAtLeast(dp(ctx, 48f))
            return LinearLayout(ctx).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(pad, pad, pad, pad)
                background = ContextCompat.getDrawable(
                    ctx,
                    if (value.selected) R.drawable.bg_spec_value_selected else R.drawable.bg_spec_value_normal
                )
                layoutParams = cellLp
                setOnClickListener { onSpecValueClicked(spec, value) }
                addView(
                    ImageView(ctx).apply {
                        layoutParams = LinearLayout.LayoutParams(imgSide, imgSide)
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        setBackgroundColor(ContextCompat.getColor(ctx, R.color.second_bg_color))
                        GlideApp.with(activity)
                            .load(value.picture)
                            .placeholder(R.drawable.placeholder)
                            .centerCrop()
                            .into(this)
                    }
                )
                addView(
                    TextView(ctx).apply {
                        text = value.value ?: ""
                        setTextColor(
                            ContextCompat.getColor(
                                ctx,
                                if (value.selected) R.color.white else R.color.LabelColor
                            )
                        )
                        textSize = 12f
                        gravity = Gravity.CENTER_HORIZONTAL
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                        setPadding(0, dp(ctx, 4f), 0, 0)
                    }
                )
            }
        }
        // The text chip shows at most two lines, ending in an ellipsis, with a minimum height of
        // 40 dp.
        return TextView(ctx).apply {
            text = value.value ?: ""
            textSize = 15f
            val vPad = dp(ctx, 8f)
            val hPad = dp(ctx, 8f)
            setPadding(hPad, vPad, hPad, vPad)
            gravity = Gravity.CENTER
            background = ContextCompat.getDrawable(
                ctx,
                if (value.selected) R.drawable.bg_spec_value_selected else R.drawable.bg_spec_value_normal
            )
            setTextColor(
                ContextCompat.getColor(
                    ctx,
                    if (value.selected) R.color.white else R.color.LabelColor
                )
            )
            layoutParams = cellLp
            minHeight = dp(ctx, 40f)
            maxLines = 2
            ellipsize = TextUtils.TruncateAt.END
            setOnClickListener { onSpecValueClicked(spec, value) }
        }
    }

    /**
     * Only the clicked spec's values change, and values in other specs keep their flags. Quantity
     * is not reset.
     */
    private fun onSpecValueClicked(
        spec: GetProductSpecsSkusApi.SpecItem,
        value: GetProductSpecsSkusApi.SpecValueItem
    ) {
        spec.values?.forEach { v -> v.selected = (v.id == value.id) }
        // If no SKU matches the new combination, the previous SKU stays selected. The header and
        // button then still show its price and stock.
        selectedSku = findSkuBySpecSelection() ?: selectedSku
        buildSpecMiddleUi()
        refreshSkuHeader()
        updateBottomButtonState()
    }

    /**
     * Called after every change to selectedSku or quantity, and it fills the preview, price, name,
     * stock and quantity.
     */
    private fun refreshSkuHeader() {
        val sku = selectedSku
        val ctx = activity
        // Without a SKU, the header texts are cleared, the quantity shows "1" and the preview
        // shows the placeholder.
        if (sku == null) {
            tvPrice?.text = ""
            tvSkuName?.text = ""
            tvStock?.text = ""
            tvQty?.text = "1"
            ivPreview?.setImageResource(R.drawable.placeholder)
            return
        }
        // The preview uses the SKU picture first, then the product's main picture. The placeholder
        // is shown when both are blank or null.
        val url = sku.picture?.takeIf { it.isNotBlank() } ?: mainPictureUrl?.takeIf { it.isNotBlank() }
        if (url != null) {
            GlideApp.with(activity)
                .load(url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .centerCrop()
                .into(ivPreview!!)
        } else {
            ivPreview?.setImageResource(R.drawable.placeholder)
        }
        val priceSymbol = ctx.getString(R.string.mall_product_price_yen)
        // The discount price is used only when it is above zero. Example: discount 0.0 and
        // original 99.5 show as the symbol followed by "99.5".
        val price = when {
            (sku.discount_price ?: 0.0) > 0 -> sku.discount_price
            else -> sku.original_price
        }
        tvPrice?.text = priceSymbol + formatPriceNumber(price)
        tvSkuName?.text = sku.name ?: ""
        val stock = sku.stock ?: 0
        tvStock?.text = ctx.getString(R.string.mall_sku_stock_fmt, stock)
        tvQty?.text = quantity.toString()
        // The same quantity-over-stock test that drives this color also disables the primary
        // button.
        val outOfStock = quantity > stock
        tvQty?.setTextColor(
            ContextCompat.getColor(
                ctx,
                if (outOfStock) R.color.common_cancel_text_color else R.color.LabelColor
            )
        )
    }

    /**
     * Picks one of three states: no SKUs, quantity over stock, or enabled with the entry-specific
     * label. With SKUs loaded but no SKU selected, the button is enabled, and submitting then
     * shows the no-config toast.
     */
    private fun updateBottomButtonState() {
        val btn = btnPrimary ?: return
        val ctx = activity
        if (skuList.isEmpty()) {
            btn.isEnabled = false
            btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
            btn.setBackgroundResource(R.drawable.bg_sku_bottom_disabled)
            btn.text = ctx.getString(R.string.mall_sku_no_config)
            btn.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            return
        }
        val sku = selectedSku
        val stock = sku?.stock ?: 0
        val outOfStock = sku != null && quantity > stock
        // Compound drawables are cleared in every branch, so no icon stays from a layout default
        // or an earlier state.
        btn.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        if (outOfStock) {
            btn.isEnabled = false
            btn.setBackgroundResource(R.drawable.bg_sku_bottom_disabled)
            btn.text = ctx.getString(R.string.mall_sku_out_of_stock)
            btn.setTextColor(ContextCompat.getColor(ctx, R.color.white))
            return
        }
        btn.isEnabled = true
        btn.setBackgroundResource(R.drawable.bg_sku_bottom_primary)
        btn.setTextColor(ContextCompat.getColor(ctx, R.color.white))
        when (enterFrom) {
            SkuEnterFrom.ADD_CART -> btn.text = ctx.getString(R.string.mall_sku_add_to_cart_btn)
            SkuEnterFrom.BUY_NOW -> btn.text = ctx.getString(R.string.mall_sku_buy_now_btn)
        }
    }

    /**
     * A null price is shown as "0".
     */
    private fun formatPriceNumber(p: Double?): String {
        if (p == null) return "0"
        // Values within 0.01 of a whole number drop their decimals. Example: 12.005 becomes "12".
        return if (kotlin.math.abs(p % 1.0) < 0.01) {
            p.toInt().toString()
        } else {
            // Two decimals are printed, then trailing zeros and the separator are trimmed. 12.50
            // becomes "12.5" and 12.999 rounds to "13.00", which becomes "13". The comma is
            // trimmed too because the default locale may use it as the decimal separator.
            String.format(Locale.getDefault(), "%.2f", p).trimEnd('0').trimEnd('.', ',')
        }
    }

    /**
     * Converts dp to pixels with AppUtils.dpToPx. Every size in this dialog passes through it.
     */
    private fun dp(ctx: Context, dp: Float): Int = AppUtils.dpToPx(ctx, dp)

    companion object {
        private const val LOG_TAG = "ChooseProductSku"

        /** 规格选项每行列数 */
        private const val SPEC_COLUMNS = 3
        /** 规格选项列间距（dp） */
        private const val SPEC_COLUMN_GAP_DP = 8f
        /** 中间容器左右内边距（dp） */
        private const val SPEC_MIDDLE_PADDING_DP = 12f
    }
}
