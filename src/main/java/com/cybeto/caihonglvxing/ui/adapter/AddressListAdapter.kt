/*
 * Lists saved addresses, showing name, phone, a full address built from region parts plus the
 * street address, and a default badge. Edit and delete taps go to onEditClick and onDeleteClick. A
 * tap on the whole row goes to onItemClick only when that callback is set; otherwise the row is
 * made non-clickable. Each bind re-applies all of this, so a recycled row does not keep state from
 * its previous item.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.address.GetAddressListApi
import com.hjq.base.ktx.lazyFindViewById

class AddressListAdapter(context: Context) :
    AppAdapter<GetAddressListApi.Bean>(context) {

    // 编辑与删除回调
    var onEditClick: ((GetAddressListApi.Bean) -> Unit)? = null
    /**
     * Read only on tap, so a null callback makes its button do nothing.
     */
    var onDeleteClick: ((GetAddressListApi.Bean) -> Unit)? = null

    // 点击回调
    var onItemClick: ((GetAddressListApi.Bean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetAddressListApi.Bean>.AppViewHolder(R.layout.item_address_list) {

        private val tvName: TextView? by lazyFindViewById(R.id.tv_address_item_name)
        private val tvPhone: TextView? by lazyFindViewById(R.id.tv_address_item_phone)
        private val tvFull: TextView? by lazyFindViewById(R.id.tv_address_item_full)
        private val tvDefault: TextView? by lazyFindViewById(R.id.tv_address_item_default)
        private val btnEdit: TextView? by lazyFindViewById(R.id.btn_address_item_edit)
        private val btnDelete: TextView? by lazyFindViewById(R.id.btn_address_item_delete)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            tvName?.text = item.name ?: ""
            tvPhone?.text = item.phone ?: ""

            // 拼接完整地址：省 市 区 + 详细地址
            val region = listOf(
                item.province ?: "",
                item.city ?: "",
                item.district ?: ""
            )
                .filter { it.isNotBlank() }
                .joinToString(" ")
            // Worked example: province "P", blank city, district "D" gives region "P D". Address
            // "S" then gives "P D S", and an empty address gives "P D" once the trailing space is
            // trimmed.
            val detail = item.address ?: ""
            val fullAddress = buildString {
                if (region.isNotBlank()) append(region).append(" ")
                append(detail)
            }.trim()
            tvFull?.text = fullAddress

            // A null is_default counts as not default, which hides the badge.
            val isDefault = item.is_default == true
            tvDefault?.visibility = if (isDefault) View.VISIBLE else View.GONE

            btnEdit?.setOnClickListener { onEditClick?.invoke(item) }
            btnDelete?.setOnClickListener { onDeleteClick?.invoke(item) }

            // 仅在设置了点击回调时整项可点击
            val itemClick = onItemClick
            // Copying into a local lets the null check smart-cast it, and the listener keeps the
            // callback present at bind time. A later change to onItemClick only reaches this row
            // when it is bound again.
            if (itemClick != null) {
                itemView.isClickable = true
                itemView.setOnClickListener { itemClick.invoke(item) }
                return
            }
            // Clears the listener a recycled row may still hold, then clears clickable afterwards,
            // because setting a listener makes the view clickable.
            itemView.setOnClickListener(null)
            itemView.isClickable = false
        }
    }
}
