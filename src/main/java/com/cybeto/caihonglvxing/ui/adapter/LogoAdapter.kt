/*
 * Shows a fixed list of logo drawables, one image per row, and reports the LogoItem of a tapped
 * row to onItemClick. The list is set in the constructor and read directly, with no method to
 * replace it. Each holder sets its click listener once when created. It then looks up the row's
 * current position at tap time, so the listener does not have to be set again on each bind.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R

class LogoAdapter(
    private val context: Context,
    private val logoList: List<LogoItem>,
    private val onItemClick: (LogoItem) -> Unit
) : RecyclerView.Adapter<LogoAdapter.LogoViewHolder>() {

    inner class LogoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val ivLogo: ImageView = itemView.findViewById(R.id.iv_logo)

        init {
            itemView.setOnClickListener {
                // bindingAdapterPosition is NO_POSITION while the row is being removed or laid
                // out; such taps are ignored instead of reading logoList with -1.
                val position = bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) {
                    onItemClick(logoList[position])
                }
            }
        }

        fun bind(logoItem: LogoItem, isSelected: Boolean) {
            ivLogo.setImageResource(logoItem.drawableResId)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LogoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_logo, parent, false)
        return LogoViewHolder(view)
    }

    override fun onBindViewHolder(holder: LogoViewHolder, position: Int) {
        val logoItem = logoList[position]
        holder.bind(logoItem, false)
    }

    override fun getItemCount(): Int {
        return logoList.size
    }

    /**
     * drawableResId is the image shown in the row; the other two fields only travel to
     * onItemClick.
     */
    data class LogoItem(
        val iconName: String,
        val aliasName: String?,
        val drawableResId: Int
    )
}
