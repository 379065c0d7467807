/*
 * Shows a list of AMap PoiItem results with one selected entry marked by a check image. The
 * adapter tracks the selected entry both by row index and by poiId, so setData can keep the same
 * place selected when a new result list moves it. Selection changes only through setData,
 * selectItem and clearSelection. A row tap just calls onItemSelect, which must call selectItem for
 * the mark to move.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.View
import android.view.ViewGroup
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.PoiItem
import com.cybeto.caihonglvxing.R

class LocationAdapter(
    private val onItemSelect: (PoiItem) -> Unit
) : RecyclerView.Adapter<LocationAdapter.LocationViewHolder>() {

    /**
     * Replaced as a whole by setData; the adapter never changes the list itself.
     */
    private var locations: List<PoiItem> = emptyList()
    /**
     * -1 means no row is marked; onBindViewHolder compares each position against this.
     */
    private var selectedPosition: Int = -1
    private var selectedPoiId: String? = null  // 用poiId跟踪当前选中项

    /**
     * With keepSelection, the old poiId is looked up in the new list. For example, if the selected
     * id was at index 3 and is at index 0 in the new data, selectedPosition becomes 0; if it is
     * absent, both fields are cleared. A full notifyDataSetChanged is needed because every row may
     * now hold a different place.
     */
    fun setData(data: List<PoiItem>, keepSelection: Boolean = false) {
        locations = data
        if (!keepSelection) {
            // 只有在明确要求不保持选中时才重置选中项
            selectedPosition = -1
            selectedPoiId = null
        } else if (selectedPoiId != null) {
            // 尝试找到之前选中的项
            val newPosition = data.indexOfFirst { it.poiId == selectedPoiId }
            selectedPosition = if (newPosition >= 0) newPosition else -1
            if (selectedPosition == -1) {
                selectedPoiId = null
            }
        }
        notifyDataSetChanged()
    }

    fun clearSelection() {
        // The old position must be notified after it is cleared so that row rebinds and hides its
        // check image.
        val oldPosition = selectedPosition
        if (oldPosition != -1) {
            selectedPosition = -1
            selectedPoiId = null
            notifyItemChanged(oldPosition)
        }
    }

    /**
     * If poiItem is not in the current list, no row is marked, but its poiId is still kept, so a
     * later setData with keepSelection can mark it once it appears.
     */
    fun selectItem(poiItem: PoiItem) {
        val newPosition = locations.indexOfFirst { it.poiId == poiItem.poiId }
        val oldPosition = selectedPosition
        selectedPosition = newPosition
        selectedPoiId = poiItem.poiId

        // 只更新变化的项
        if (oldPosition != -1) notifyItemChanged(oldPosition)
        if (newPosition != -1) notifyItemChanged(newPosition)
    }

    class LocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvName: TextView = itemView.findViewById(R.id.tv_location_name)
        private val tvAddress: TextView = itemView.findViewById(R.id.tv_location_address)
        private val ivSelected: ImageView = itemView.findViewById(R.id.iv_location_selected)

        fun bind(poiItem: PoiItem, isSelected: Boolean, onClick: (PoiItem) -> Unit) {
            tvName.text = poiItem.title

            // Builds the address from the province, the city and the snippet, each dropped when
            // null or empty, and joins them with single spaces; it is empty if all three are
            // missing.
            val address = buildString {
                val components = mutableListOf<String>()

                poiItem.provinceName?.takeIf { it.isNotEmpty() }?.let {
                    components.add(it)
                }

                // The city is skipped when it equals the province. For example, province "北京市" and
                // city "北京市" give "北京市 <snippet>" rather than repeating the name.
                poiItem.cityName?.takeIf {
                    it.isNotEmpty() && it != poiItem.provinceName
                }?.let {
                    components.add(it)
                }

                poiItem.snippet?.takeIf { it.isNotEmpty() }?.let {
                    components.add(it)
                }

                append(components.joinToString(" "))
            }

            tvAddress.text = address

            ivSelected.visibility = if (isSelected) View.VISIBLE else View.GONE
            // Captures the bound poiItem rather than the position, so the callback gets the place
            // this row shows at bind time.
            itemView.setOnClickListener {
                onClick(poiItem)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LocationViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_location, parent, false)
        return LocationViewHolder(view)
    }

    override fun onBindViewHolder(holder: LocationViewHolder, position: Int) {
        val poiItem = locations[position]
        val isSelected = position == selectedPosition
        holder.bind(poiItem, isSelected, onItemSelect)
    }

    override fun getItemCount(): Int = locations.size
}
