/*
 * Shows post tags grouped under section headers and lets the user toggle tags on and off, up to
 * maxSelection at a time. setSections flattens each section into one header row followed by its
 * tag rows, and getItemViewType picks the header or tag layout from that flat list. Selection is
 * held as a set of tag ids kept apart from the rows, so it survives setSections, and a tag id
 * listed in several sections is selected in all of them at once. Clicks on a tag row change the
 * set directly, and an addition refused at the limit is reported through onLimitMessage.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostTagsApi

class PostTagSelectAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_TAG = 1
    }

    private sealed class Item {
        data class Header(val title: String) : Item()
        data class TagItem(val tag: GetPostTagsApi.Tag) : Item()
    }

    private val items = mutableListOf<Item>()
    /**
     * Ids can be selected before their tags are loaded. getSelectedIds returns all of them, while
     * getSelectedTags returns only tags present in the current rows.
     */
    private val selectedIds = mutableSetOf<Int>()
    var maxSelection: Int = 3
    var onLimitMessage: ((String) -> Unit)? = null

    data class TagSection(
        val title: String,
        val tags: List<GetPostTagsApi.Tag>
    )

    fun setSections(sections: List<TagSection>) {
        items.clear()
        sections.forEach { section ->
            items += Item.Header(section.title)
            items += section.tags.map { Item.TagItem(it) }
        }
        notifyDataSetChanged()
    }

    /**
     * Duplicate ids in the input collapse into one entry.
     */
    fun setSelectedIds(ids: List<Int>) {
        selectedIds.clear()
        selectedIds.addAll(ids)
        notifyDataSetChanged()
    }

    fun getSelectedIds(): List<Int> = selectedIds.toList()

    /**
     * Follows row order and yields a tag once per row it appears in, so a tag listed under two
     * sections is returned twice.
     */
    fun getSelectedTags(): List<GetPostTagsApi.Tag> {
        return items.mapNotNull { item ->
            if (item is Item.TagItem && selectedIds.contains(item.tag.id)) item.tag else null
        }
    }

    /**
     * Returns false rather than throwing for a position outside the rows.
     */
    fun isHeader(position: Int): Boolean {
        return items.getOrNull(position) is Item.Header
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is Item.Header -> TYPE_HEADER
            is Item.TagItem -> TYPE_TAG
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            val view = inflater.inflate(R.layout.item_select_activity_tag_header, parent, false)
            HeaderViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_select_activity_tag, parent, false)
            TagViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on onCreateViewHolder having built the holder for the type that
        // getItemViewType reported for this same row.
        when (val item = items[position]) {
            is Item.Header -> (holder as HeaderViewHolder).bind(item.title)
            is Item.TagItem -> (holder as TagViewHolder).bind(item.tag)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_header_title)

        fun bind(title: String) {
            tvTitle.text = title
        }
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTag: TextView = itemView.findViewById(R.id.tv_tag_name)
        private val ivIcon: android.widget.ImageView = itemView.findViewById(R.id.iv_tag_icon)
        private val container: View = itemView.findViewById(R.id.ll_tag_container)

        fun bind(tag: GetPostTagsApi.Tag) {
            tvTag.text = tag.name
            val isSelected = selectedIds.contains(tag.id)
            tvTag.isSelected = isSelected
            ivIcon.isSelected = isSelected
            container.isSelected = isSelected
            // Removing a selected tag always succeeds. Adding is refused once the set has reached
            // maxSelection: with maxSelection 3 and three ids held, clicking a fourth tag only
            // sends the message and leaves the rows unchanged.
            itemView.setOnClickListener {
                if (selectedIds.contains(tag.id)) {
                    selectedIds.remove(tag.id)
                } else {
                    if (selectedIds.size >= maxSelection) {
                        onLimitMessage?.invoke("最多选择3个")
                        return@setOnClickListener
                    }
                    selectedIds.add(tag.id)
                }
                // Redraws every row that shows this tag.
                items.forEachIndexed { index, item ->
                    if (item is Item.TagItem && item.tag.id == tag.id) notifyItemChanged(index)
                }
            }
        }
    }
}
