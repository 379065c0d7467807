/*
 * Shows push sound options in a RecyclerView and marks the row whose soundId equals the selected
 * id with a check icon and accent text color. The caller supplies the list through setData and the
 * current choice through setSelectedSoundId, and each of these redraws every row. A row click is
 * only reported through onItemClick. The adapter never changes the selection itself, so the caller
 * must call setSelectedSoundId to move the mark.
 */
package com.cybeto.caihonglvxing.ui.adapter.setting

import android.view.LayoutInflater
import android.view.ViewGroup
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.user.PushSoundListApi

/**
 * 推送声音列表适配器
 */
class PushSoundAdapter : RecyclerView.Adapter<PushSoundAdapter.ViewHolder>() {

    private val items = mutableListOf<PushSoundListApi.Bean>()
    /**
     * Starts at 0, so an item whose soundId is 0 shows as selected before any call to
     * setSelectedSoundId.
     */
    private var selectedSoundId = 0

    var onItemClick: ((PushSoundListApi.Bean) -> Unit)? = null

    /**
     * Copies the elements into the adapter's own list, so adding to or removing from the passed
     * list later does not change what is shown.
     */
    fun setData(data: List<PushSoundListApi.Bean>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun setSelectedSoundId(soundId: Int) {
        selectedSoundId = soundId
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_push_sound, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.nameView.text = item.name

        // Matching is by id only, so if several items share the selected soundId, all of them are
        // marked.
        val isSelected = item.soundId == selectedSoundId
        holder.checkView.visibility = if (isSelected) View.VISIBLE else View.GONE
        holder.nameView.setTextColor(
            ContextCompat.getColor(
                holder.itemView.context,
                if (isSelected) R.color.common_accent_color else R.color.label_color
            )
        )

        holder.itemView.setOnClickListener {
            // The callback is read when the click happens, so an onItemClick set after binding
            // still receives clicks.
            onItemClick?.invoke(item)
        }
    }

    override fun getItemCount(): Int = items.size

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView = itemView.findViewById(R.id.tv_push_sound_name)
        val checkView: ImageView = itemView.findViewById(R.id.iv_push_sound_check)
    }
}
