/*
 * Shows tag sections as one flat list of header rows, each followed by its tag rows, and lets the
 * user pick tags by id. The adapter owns the set of selected ids, and every tag holder reads and
 * changes that set. A tap toggles a tag and redraws the list; a tap that would go past the limit
 * instead sends a message to the setOnLimitMessage listener. getSelectedTags maps the stored ids
 * back to tag objects from the current sections, and isHeader lets callers tell header rows from
 * tag rows.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi

/**
 * 活动标签选择适配器：分区标题 + 可选标签，最多选 3 个。Selection is kept by tag id.
 */
class SelectTagAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_TAG = 1
        /**
         * The limit is checked only on tap; setSelectedIds accepts any number of ids.
         */
        private const val MAX_SELECTION = 3
    }

    data class TagSection(
        val name: String,
        val tags: List<GetActivityApi.Tag>
    )

    private sealed class Item {
        data class Header(val name: String) : Item()
        data class TagItem(val tag: GetActivityApi.Tag) : Item()
    }

    private val items = mutableListOf<Item>()
    /**
     * A linked set keeps the ids in the order they were picked and drops repeats. A tag listed in
     * two sections therefore shows as selected in both.
     */
    private val selectedIds = linkedSetOf<Int>()
    private var onLimitMessage: ((String) -> Unit)? = null

    fun setOnLimitMessage(listener: (String) -> Unit) {
        onLimitMessage = listener
    }

    /**
     * The selection is not cleared here, so ids picked earlier survive a change of sections.
     */
    fun setSections(sections: List<TagSection>) {
        items.clear()
        sections.forEach { section ->
            items += Item.Header(section.name)
            items += section.tags.map { Item.TagItem(it) }
        }
        notifyDataSetChanged()
    }

    fun setSelectedIds(ids: List<Int>) {
        selectedIds.clear()
        // Duplicates collapse, so [5, 2, 5] is stored as [5, 2].
        selectedIds.addAll(ids)
        notifyDataSetChanged()
    }

    /** In selection order. */
    fun getSelectedIds(): List<Int> = selectedIds.toList()

    /** In selection order; each tag once even if it is listed in several sections. */
    fun getSelectedTags(): List<GetActivityApi.Tag> {
        // associateBy keeps the last tag seen for each id. Selected ids that match no tag in the
        // current sections are left out here, though getSelectedIds still returns them.
        val tags = items.mapNotNull { (it as? Item.TagItem)?.tag }.associateBy { it.id }
        return selectedIds.mapNotNull { tags[it] }
    }

    /**
     * getOrNull makes an out-of-range position return false instead of throwing.
     */
    fun isHeader(position: Int): Boolean = items.getOrNull(position) is Item.Header

    override fun getItemViewType(position: Int): Int {
        return if (items[position] is Item.Header) TYPE_HEADER else TYPE_TAG
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(inflater.inflate(R.layout.item_select_activity_tag_header, parent, false))
        } else {
            TagViewHolder(inflater.inflate(R.layout.item_select_activity_tag, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is Item.Header -> (holder as HeaderViewHolder).bind(item.name)
            is Item.TagItem -> (holder as TagViewHolder).bind(item.tag)
        }
    }

    override fun getItemCount(): Int = items.size

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_header_title)

        fun bind(name: String) {
            tvTitle.text = name
        }
    }

    inner class TagViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTag: TextView = itemView.findViewById(R.id.tv_tag_name)
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_tag_icon)
        private val container: View = itemView.findViewById(R.id.ll_tag_container)

        fun bind(tag: GetActivityApi.Tag) {
            tvTag.text = tag.name
            val isSelected = selectedIds.contains(tag.id)
            tvTag.isSelected = isSelected
            ivIcon.isSelected = isSelected
            container.isSelected = isSelected
            itemView.setOnClickListener {
                if (selectedIds.contains(tag.id)) {
                    selectedIds.remove(tag.id)
                } else {
                    // Removing a tag is always allowed. With three tags already selected, tapping
                    // a fourth shows the message and leaves the selection unchanged.
                    if (selectedIds.size >= MAX_SELECTION) {
                        onLimitMessage?.invoke("最多选择${MAX_SELECTION}个")
                        return@setOnClickListener
                    }
                    selectedIds.add(tag.id)
                }
                // Every row is redrawn because the same tag id can appear in rows other than the
                // one tapped.
                notifyDataSetChanged()
            }
        }
    }
}
