/*
 * Bottom-sheet picker that chooses a province, a city and a district in three side-by-side lists
 * backed by ProvinceCityData. A tap on a province loads its cities and empties the district list.
 * A tap on a city loads that city's districts. A tap on a district dismisses the dialog and
 * reports all three names. The three list adapters hold the current selection indices, and every
 * later step reads the earlier ones from them. setProvince must run before setCity, because
 * setCity looks up the city inside the province that is already selected.
 */
package com.cybeto.caihonglvxing.ui.dialog.common

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.data.ProvinceCityData
import com.hjq.base.BaseDialog
import com.hjq.core.action.AnimAction

/**
 * 省市区选择对话框：三列依次选省、市、区，选中区县即回调并关闭
 */
class AddressDialog {

    /**
     * Views are found lazily after setContentView in init; the adapters are created with the
     * builder and attached in init.
     */
    class Builder(context: Context) : BaseDialog.Builder<Builder>(context) {

        private val titleView: TextView? by lazy { findViewById<TextView>(R.id.tv_address_dialog_title) }
        private val closeView: View? by lazy { findViewById<View>(R.id.iv_address_dialog_close) }
        private val provinceView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_address_dialog_province) }
        private val cityView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_address_dialog_city) }
        private val areaView: RecyclerView? by lazy { findViewById<RecyclerView>(R.id.rv_address_dialog_area) }

        /**
         * Every province index used by the adapters and select methods refers to this list. The
         * province column shows its names in the same order.
         */
        private val provinces = ProvinceCityData.provinces
        /**
         * Each of the three columns has its own adapter, and its selected index is what the other
         * steps read back.
         */
        private val provinceAdapter = ColumnAdapter(context)
        private val cityAdapter = ColumnAdapter(context)
        private val areaAdapter = ColumnAdapter(context)

        private var listener: OnListener? = null

        init {
            setContentView(R.layout.address_dialog)
            setAnimStyle(AnimAction.ANIM_BOTTOM)
            setGravity(Gravity.BOTTOM)
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            // The sheet is fixed at half the screen height. For example, a 2400-pixel-tall display
            // gives a 1200-pixel dialog.
            setHeight(context.resources.displayMetrics.heightPixels / 2)

            provinceView?.layoutManager = LinearLayoutManager(context)
            cityView?.layoutManager = LinearLayoutManager(context)
            areaView?.layoutManager = LinearLayoutManager(context)
            provinceView?.adapter = provinceAdapter
            cityView?.adapter = cityAdapter
            areaView?.adapter = areaAdapter

            // Only the province column is filled up front; the city and district columns stay
            // empty until a selection cascades into them.
            provinceAdapter.setData(provinces.map { it.name }.toMutableList())
            provinceAdapter.setOnItemClickListener { _, _, position -> selectProvince(position) }
            cityAdapter.setOnItemClickListener { _, _, position -> selectCity(position) }
            areaAdapter.setOnItemClickListener { _, _, position -> selectArea(position) }

            // The dialog is read before dismiss, so onCancel receives it.
            closeView?.setOnClickListener {
                val dialog = getDialog()
                dismiss()
                dialog?.let { listener?.onCancel(it) }
            }
        }

        fun setTitle(@StringRes id: Int): Builder = apply {
            titleView?.setText(id)
        }

        /**
         * Preselects a province by name; an unknown name changes nothing.
         */
        fun setProvince(province: String): Builder = apply {
            // An exact name match is required, and the first matching province wins.
            val index = provinces.indexOfFirst { it.name == province }
            if (index >= 0) {
                selectProvince(index)
                provinceView?.scrollToPosition(index)
            }
        }

        /**
         * Preselects a city of the selected province by name; an unknown name changes nothing.
         */
        fun setCity(city: String): Builder = apply {
            // Without a selected province, the selected index is -1, getOrNull gives null, and the
            // call does nothing.
            val province = provinces.getOrNull(provinceAdapter.selected) ?: return@apply
            val index = province.cities.indexOf(city)
            if (index >= 0) {
                selectCity(index)
                cityView?.scrollToPosition(index)
            }
        }

        fun setListener(listener: OnListener?): Builder = apply {
            this.listener = listener
        }

        /**
         * position must be a valid index into provinces. Choosing a province clears both lower
         * selections, so a stale city or district index never points into the new lists.
         */
        private fun selectProvince(position: Int) {
            provinceAdapter.select(position)
            cityAdapter.select(-1)
            // The city column is refilled from the chosen province's cities.
            cityAdapter.setData(provinces[position].cities.toMutableList())
            areaAdapter.select(-1)
            areaAdapter.clearData()
        }

        /**
         * districts runs parallel to cities, so the city at index 2 loads districts[2]. position
         * is the index of the city within the selected province.
         */
        private fun selectCity(position: Int) {
            val province = provinces.getOrNull(provinceAdapter.selected) ?: return
            cityAdapter.select(position)
            areaAdapter.select(-1)
            areaAdapter.setData(province.districts[position].toMutableList())
            // The district list is new, so it scrolls back to its top.
            areaView?.scrollToPosition(0)
        }

        /**
         * Every level is checked before reporting. If the city index is -1, getOrNull yields null
         * here, and the districts lookup on the next line is never reached.
         */
        private fun selectArea(position: Int) {
            val province = provinces.getOrNull(provinceAdapter.selected) ?: return
            val city = province.cities.getOrNull(cityAdapter.selected) ?: return
            val area = province.districts[cityAdapter.selected].getOrNull(position) ?: return
            // The district is highlighted before dismissal, then the dialog is captured and closed
            // before the callback runs.
            areaAdapter.select(position)
            val dialog = getDialog()
            dismiss()
            dialog?.let { listener?.onSelected(it, province.name, city, area) }
        }
    }

    /**
     * 一列地名，选中项高亮
     */
    private class ColumnAdapter(context: Context) : AppAdapter<String>(context) {

        /**
         * -1 means no row is highlighted; select(-1) clears the highlight.
         */
        var selected = -1
            private set

        /**
         * The whole list is redrawn so that the old row loses its accent color and the new one
         * gains it.
         */
        fun select(position: Int) {
            selected = position
            notifyDataSetChanged()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppViewHolder(R.layout.address_dialog_item) {

            private val nameView: TextView? by lazy { findViewById<TextView>(R.id.tv_address_dialog_name) }

            override fun onBindView(position: Int) {
                nameView?.text = getItem(position)
                // Only the selected row gets the accent color; every other row keeps the normal
                // text color.
                nameView?.setTextColor(
                    ContextCompat.getColor(
                        context,
                        if (position == selected) R.color.common_accent_color else R.color.common_text_color
                    )
                )
            }
        }
    }

    /**
     * onSelected fires after a district tap; onCancel fires from the close button and does nothing
     * unless overridden.
     */
    interface OnListener {

        fun onSelected(dialog: BaseDialog, province: String, city: String, area: String)

        fun onCancel(dialog: BaseDialog) {}
    }
}
