/*
 * Binds each CartUiLine to one cart row: the select icon, a thumbnail, names, a formatted price,
 * the quantity and the minus and plus buttons. Taps are not handled here. Each one calls the
 * matching constructor callback with the row's position, and the row only shows the owner's
 * changes once it is bound again. In onBindView, quantity and stock decide both how dim the
 * buttons are and whether their taps go through, and editingMode decides whether the quantity
 * group shows.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import java.util.Locale

/**
 * 商城购物车列表 Adapter
 *
 * - 勾选框切换选中态
 * - 显示 SKU 缩略图、商品名、SKU 名、¥价格与数量
 * - − + 按钮调整数量；数量 ≤ 1 时 − 置灰，数量达到库存时 + 置灰
 * - 编辑模式下隐藏数量组
 */
class MallCartAdapter(
    context: Context,
    private val onToggleItemSelect: (position: Int) -> Unit,
    private val onMinus: (position: Int) -> Unit,
    private val onPlus: (position: Int) -> Unit,
) : AppAdapter<CartUiLine>(context) {

    /** 编辑模式标志：编辑模式下隐藏数量组 */
    var editingMode: Boolean = false

    /**
     * Every row uses the same item_mall_cart layout, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<CartUiLine>.AppViewHolder =
        ViewHolder()

    inner class ViewHolder : AppAdapter<CartUiLine>.AppViewHolder(R.layout.item_mall_cart) {
        private val ivSelect: ImageView? by lazyFindViewById(R.id.iv_mall_cart_item_select)
        private val ivSku: ImageView? by lazyFindViewById(R.id.iv_mall_cart_sku)
        private val tvProductName: TextView? by lazyFindViewById(R.id.tv_mall_cart_product_name)
        private val tvSkuName: TextView? by lazyFindViewById(R.id.tv_mall_cart_sku_name)
        private val tvPrice: TextView? by lazyFindViewById(R.id.tv_mall_cart_price)
        private val tvQty: TextView? by lazyFindViewById(R.id.tv_mall_cart_qty)
        private val btnMinus: TextView? by lazyFindViewById(R.id.btn_mall_cart_minus)
        private val btnPlus: TextView? by lazyFindViewById(R.id.btn_mall_cart_plus)
        private val llQty: LinearLayout? by lazyFindViewById(R.id.ll_mall_cart_qty_group)

        override fun onBindView(position: Int) {
            val line = getItem(position)
            val d = line.row

            ivSelect?.setImageResource(if (line.selected) R.drawable.select else R.drawable.unselect)
            // The lambda captures the position from this bind, so a row that moves without a
            // rebind reports its old position.
            ivSelect?.setOnClickListener { onToggleItemSelect(position) }
            // SKU 缩略图：优先 sku_picture，缺失回退主图
            val thumbUrl = d.sku_picture?.takeIf { it.isNotBlank() }
                ?: d.product_main_picture
            GlideApp.with(context)
                .load(thumbUrl)
                .placeholder(R.drawable.placeholder)
                .into(ivSku!!)

            tvProductName?.text = d.product_name.orEmpty()
            tvSkuName?.text = d.sku_name.orEmpty()
            // A discount price above 0 wins, then the original price, then 0.0. Locale.CHINA keeps '.'
            // as the separator, so 12.5 shows as ¥12.50.
            val priceText = (d.discount_price?.takeIf { it > 0.0 } ?: d.original_price ?: 0.0)
            tvPrice?.text = String.format(Locale.CHINA, "¥%.2f", priceText)

            // A null number counts as 0, which also dims minus and blocks its taps.
            val qty = d.number ?: 0
            tvQty?.text = qty.toString()

            // 库存 > 0 且数量已达库存时 + 按钮禁用
            val stockLimit = d.stock ?: 0
            // Stock of 0 or null means no cap, because 0 in 1..qty is false. With stock 5 and qty
            // 5, atMax is true; with qty 4 it is false.
            val atMax = stockLimit in 1..qty
            btnMinus?.alpha = if (qty <= 1) 0.35f else 1f
            btnPlus?.alpha = if (atMax) 0.35f else 1f

            // Dimming alone leaves the buttons clickable, so these guards repeat the checks. They
            // use qty and atMax as captured at this bind, which change only after a rebind.
            btnMinus?.setOnClickListener {
                if (qty <= 1) return@setOnClickListener
                onMinus(position)
            }
            btnPlus?.setOnClickListener {
                if (atMax) return@setOnClickListener
                onPlus(position)
            }

            // 编辑模式下隐藏数量组，非编辑模式显示
            llQty?.visibility = if (editingMode) View.GONE else View.VISIBLE
        }
    }
}
