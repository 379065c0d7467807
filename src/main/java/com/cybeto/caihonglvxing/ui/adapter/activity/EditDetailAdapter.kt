/*
 * Edits an ordered list of detail paragraphs whose type field marks text (0), image (1) or video
 * (2). Callers fill the list with setData or the add methods and read it back with getData. The
 * type field chooses the view holder, and any unknown type falls back to the text layout. Text
 * holders write typed content straight back into the list, so getData reflects the user's edits.
 * Delete and media taps only report a position to the callbacks; the list changes only through
 * removeItem or the other mutators.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

/**
 * 活动详细内容编辑适配器
 * 支持文字、图片、视频段落的展示和编辑
 */
class EditDetailAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_TEXT = 0
        private const val TYPE_IMAGE = 1
        private const val TYPE_VIDEO = 2
    }

    /**
     * This is the only copy of the paragraphs. It is changed by the mutators below and, in place,
     * by the text watchers.
     */
    private val items = mutableListOf<ActivityDetailItemBean>()
    
    // 删除回调
    var onDeleteClick: ((Int) -> Unit)? = null
    
    // 图片/视频点击回调
    var onItemClick: ((Int, ActivityDetailItemBean) -> Unit)? = null

    fun setData(data: List<ActivityDetailItemBean>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun getData(): List<ActivityDetailItemBean> {
        // Returns a snapshot, so callers cannot change the backing list. Text typed so far is
        // included, because the watchers replace items as the user edits.
        return items.toList()
    }

    fun addItem(item: ActivityDetailItemBean) {
        items.add(item)
        // After add, size - 1 is the index of the new last row.
        notifyItemInserted(items.size - 1)
    }

    fun addTextItem() {
        items.add(ActivityDetailItemBean(type = 0, content = ""))
        notifyItemInserted(items.size - 1)
    }

    fun addImageItem(url: String) {
        // The URL is stored in both image fields. ImageViewHolder reads image_url first.
        items.add(ActivityDetailItemBean(type = 1, image = url, image_url = url))
        notifyItemInserted(items.size - 1)
    }

    fun addVideoItem(url: String, coverUrl: String = "") {
        // The cover goes into both cover_url and video_cover. VideoViewHolder checks cover_url
        // first.
        items.add(ActivityDetailItemBean(type = 2, video = url, video_url = url, cover_url = coverUrl, video_cover = coverUrl))
        notifyItemInserted(items.size - 1)
    }

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored.
        if (position in items.indices) {
            items.removeAt(position)
            notifyItemRemoved(position)
            // Later rows shift up, so they are rebound to pick up their new positions. For
            // example, removing index 1 from 5 items leaves 4 and rebinds 3 rows starting at index
            // 1.
            notifyItemRangeChanged(position, items.size - position)
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position].type) {
            0 -> TYPE_TEXT
            1 -> TYPE_IMAGE
            2 -> TYPE_VIDEO
            else -> TYPE_TEXT
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            TYPE_TEXT -> TextViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_edit_detail_text, parent, false))
            TYPE_IMAGE -> ImageViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_edit_detail_image, parent, false))
            TYPE_VIDEO -> VideoViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_edit_detail_video, parent, false))
            else -> TextViewHolder(LayoutInflater.from(parent.context)
                .inflate(R.layout.item_edit_detail_text, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is TextViewHolder -> holder.bind(item, position)
            is ImageViewHolder -> holder.bind(item, position)
            is VideoViewHolder -> holder.bind(item, position)
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * 文字段落ViewHolder
     */
    inner class TextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val etContent: EditText = itemView.findViewById(R.id.et_content)
        private val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)
        /**
         * The watcher is kept so it can be detached when the holder is rebound. Without this, a
         * recycled EditText would keep old watchers that write into other rows.
         */
        private var textWatcher: TextWatcher? = null

        fun bind(item: ActivityDetailItemBean, position: Int) {
            // 移除之前的监听器
            if (textWatcher != null) {
                etContent.removeTextChangedListener(textWatcher)
            }
            
            // The text is set before the new watcher is attached, so filling the field does not
            // trigger a write-back.
            etContent.setText(item.content)
            
            // 添加文字变化监听
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The position is read when the edit happens, not when the row was bound,
                    // because removals shift rows. Edits are dropped if the holder is detached or
                    // the index is out of range.
                    val currentPosition = bindingAdapterPosition
                    if (currentPosition != RecyclerView.NO_POSITION && currentPosition < items.size) {
                        // The item is replaced with a copy that holds the new content, and a null
                        // Editable is stored as an empty string.
                        items[currentPosition] = items[currentPosition].copy(content = s?.toString() ?: "")
                    }
                }
            }
            etContent.addTextChangedListener(textWatcher)
            
            // 删除按钮
            ivDelete.setOnClickListener {
                // Only the current position is reported; the row stays until the caller removes
                // it.
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                    onDeleteClick?.invoke(pos)
                }
            }
        }
    }

    /**
     * 图片段落ViewHolder
     */
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        private val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)

        fun bind(item: ActivityDetailItemBean, position: Int) {
            // The source is image_url, then image, then content.
            val imageUrl = item.image_url ?: item.image ?: item.content
            GlideApp.with(itemView.context)
                .load(imageUrl)
                .into(ivImage)
            
            ivImage.setOnClickListener {
                // The item is read from the list at click time, so it carries the latest data for
                // that row.
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                    onItemClick?.invoke(pos, items[pos])
                }
            }
            
            ivDelete.setOnClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                    onDeleteClick?.invoke(pos)
                }
            }
        }
    }

    /**
     * 视频段落ViewHolder
     */
    inner class VideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivVideoCover: ImageView = itemView.findViewById(R.id.iv_video_cover)
        private val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)

        fun bind(item: ActivityDetailItemBean, position: Int) {
            // 加载视频封面
            val coverUrl = item.cover_url ?: item.video_cover ?: item.content
            // Glide only loads when a cover is present; otherwise the view is cleared.
            if (!coverUrl.isNullOrEmpty()) {
                GlideApp.with(itemView.context)
                    .load(coverUrl)
                    .into(ivVideoCover)
            } else {
                // Clearing cancels any pending load, so a recycled holder does not show or finish
                // loading another row's cover.
                GlideApp.with(itemView.context).clear(ivVideoCover)
                ivVideoCover.setImageDrawable(null)
            }
            
            ivVideoCover.setOnClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                    onItemClick?.invoke(pos, items[pos])
                }
            }
            
            ivDelete.setOnClickListener {
                bindingAdapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { pos ->
                    onDeleteClick?.invoke(pos)
                }
            }
        }
    }
}
