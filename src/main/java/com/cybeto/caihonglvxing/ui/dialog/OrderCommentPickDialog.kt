/*
 * Shows a bottom dialog listing the lines of an order so the user can pick one to review. show()
 * inflates the layout, sizes it from the number of lines and fills a RecyclerView through
 * PickAdapter, whose holders draw each line's image, name, SKU and price. Lines not yet reviewed
 * get an active button that passes the line to onWriteComment and then closes the dialog; reviewed
 * lines get a disabled label instead.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.order.GetOrderListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import kotlin.math.max
import kotlin.math.min

class OrderCommentPickDialog(
  private val activity: AppActivity,
  private val lines: List<GetOrderListApi.OrderLineBean>,
  private val onWriteComment: (GetOrderListApi.OrderLineBean) -> Unit
) {

  /**
   * There is one Dialog per instance; each show() call inflates a fresh view and sets it as this
   * dialog's content.
   */
  private val dialog = Dialog(activity)

  fun show() {
    val view: View = LayoutInflater.from(activity).inflate(R.layout.dialog_order_comment_pick, null, false)
    // The same height goes on the root view's layout params and, below, on the window layout.
    val heightPx = computeDialogHeightPx(lines.size)
    view.layoutParams = android.view.ViewGroup.LayoutParams(
      android.view.ViewGroup.LayoutParams.MATCH_PARENT,
      heightPx
    )

    val rv = view.findViewById<RecyclerView>(R.id.rv_order_comment_pick)
    view.findViewById<View>(R.id.iv_order_comment_pick_close).setOnClickListener { dialog.dismiss() }

    rv.layoutManager = LinearLayoutManager(activity)
    rv.adapter = PickAdapter(
      lines = lines,
      onWrite = onWriteComment,
      dismiss = { dialog.dismiss() }
    )

    dialog.setContentView(view)
    dialog.setCancelable(true)
    dialog.setCanceledOnTouchOutside(true)
    dialog.window?.apply {
      setLayout(android.view.WindowManager.LayoutParams.MATCH_PARENT, heightPx)
      setGravity(Gravity.BOTTOM)
      // A transparent window background leaves only the inflated layout's own background visible.
      setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
    }
    dialog.show()
  }

  /**
   * Height is a base of dp_80 plus dp_120 per line, capped at dp_400. Taking the resource names at
   * face value, zero lines give just the 80dp base, one line gives 200dp, two give 320dp, and
   * three or more hit the 400dp cap, beyond which the list has to scroll.
   */
  private fun computeDialogHeightPx(itemCount: Int): Int {
    val res = activity.resources
    val max = res.getDimensionPixelSize(R.dimen.dp_400)
    val listMax = res.getDimensionPixelSize(R.dimen.dp_80) + itemCount * res.getDimensionPixelSize(R.dimen.dp_120)
    return min(listMax, max)
  }

  private class PickAdapter(
    private val lines: List<GetOrderListApi.OrderLineBean>,
    private val onWrite: (GetOrderListApi.OrderLineBean) -> Unit,
    private val dismiss: () -> Unit
  ) : RecyclerView.Adapter<PickAdapter.VH>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
      val v = LayoutInflater.from(parent.context).inflate(R.layout.item_order_comment_pick, parent, false)
      return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
      holder.bind(lines[position])
    }

    override fun getItemCount(): Int = lines.size

    inner class VH(itemView: View) : RecyclerView.ViewHolder(itemView) {
      private val ivSku: ImageView = itemView.findViewById(R.id.iv_order_comment_pick_sku)
      private val tvName: TextView = itemView.findViewById(R.id.tv_order_comment_pick_name)
      private val tvSku: TextView = itemView.findViewById(R.id.tv_order_comment_pick_sku)
      private val tvPrice: TextView = itemView.findViewById(R.id.tv_order_comment_pick_price)
      private val tvAction: TextView = itemView.findViewById(R.id.btn_order_comment_pick_action)

      fun bind(line: GetOrderListApi.OrderLineBean) {
        GlideApp.with(itemView.context)
          .load(line.sku_image)
          .placeholder(R.drawable.placeholder)
          .centerCrop()
          .into(ivSku)

        tvName.text = line.product_name ?: ""
        tvSku.text = line.sku_name ?: ""
        val yen = itemView.context.getString(R.string.mall_product_price_yen)
        tvPrice.text = "${yen}${formatMoney(line.price ?: 0.0)}"

        // Only an explicit true counts as reviewed; false or null shows the write-review button.
        if (line.is_commented == true) {
          tvAction.text = itemView.context.getString(R.string.mall_order_reviewed)
          // Both branches set every property of the button, because recycled holders keep whatever
          // the previous line left on it.
          tvAction.background = null
          tvAction.setTextColor(ContextCompat.getColor(itemView.context, R.color.common_green_color))
          tvAction.isClickable = false
          tvAction.isEnabled = false
          tvAction.setOnClickListener(null)
        } else {
          tvAction.text = itemView.context.getString(R.string.mall_order_write_review)
          tvAction.setBackgroundResource(R.drawable.bg_order_detail_action_green)
          tvAction.setTextColor(ContextCompat.getColor(itemView.context, R.color.white))
          tvAction.isClickable = true
          tvAction.isEnabled = true
          // The line is handed to the callback before the dialog is dismissed.
          tvAction.setOnClickListener {
            onWrite(line)
            dismiss()
          }
        }
      }

      /**
       * Negative values are clamped to zero and two decimals are kept using the default locale, so
       * 12.5 becomes 12.50 and -3 becomes 0.00. A missing price arrives here as 0.0.
       */
      private fun formatMoney(value: Double): String = String.format(java.util.Locale.getDefault(), "%.2f", max(0.0, value))
    }
  }
}
