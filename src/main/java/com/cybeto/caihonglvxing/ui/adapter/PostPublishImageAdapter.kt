/*
 * Keeps an editable, ordered list of image paths for a post draft and shows them as tiles. While
 * fewer than maxCount paths are held, an add tile is appended after them. The row count is the
 * path count plus that tile, and isAddPosition marks the tile, so onBindViewHolder draws either
 * the add tile or an image with a delete button. Callers react through the three click callbacks
 * and change the list through setItems, addItems, removeAt and moveItem, each of which notifies
 * the RecyclerView.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp

class PostPublishImageAdapter(
    private val context: Context,
    private val maxCount: Int = 9
) : RecyclerView.Adapter<PostPublishImageAdapter.ImageViewHolder>() {

    /**
     * Paths in display order. Code in the same module can read this list directly, while getItems
     * returns a copy.
     */
    internal val items = mutableListOf<String>()
    var onAddClick: (() -> Unit)? = null
    var onImageClick: ((Int) -> Unit)? = null
    var onDeleteClick: ((Int) -> Unit)? = null

    fun setItems(data: List<String>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    fun getItems(): List<String> = items.toList()

    fun addItems(data: List<String>) {
        if (data.isEmpty()) return
        val start = items.size
        items.addAll(data)
        // Reaching maxCount also drops the add tile, so the count grows by one less than the
        // insertion: a full refresh then.
        if (items.size >= maxCount) notifyDataSetChanged() else notifyItemRangeInserted(start, data.size)
    }

    /**
     * A full refresh also covers removing from a full list, where the add tile comes back and the
     * row count stays the same: with maxCount 9 and 9 paths, removing one leaves 8 paths plus the
     * tile, still 9 rows.
     */
    fun removeAt(position: Int) {
        if (position !in items.indices) return
        items.removeAt(position)
        notifyDataSetChanged()
    }

    /**
     * Any index outside the paths is ignored, including the add tile's position, so the tile
     * cannot be moved.
     */
    fun moveItem(from: Int, to: Int) {
        if (from !in items.indices || to !in items.indices) return
        val moved = items.removeAt(from)
        items.add(to, moved)
        notifyItemMoved(from, to)
    }

    fun isAddPosition(position: Int): Boolean {
        return position == items.size && items.size < maxCount
    }

    override fun getItemCount(): Int {
        // With maxCount 9, 4 paths give 5 rows, and 9 or more paths give one row per path with no
        // add tile.
        return if (items.size < maxCount) items.size + 1 else items.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_post_publish_image, parent, false)
        return ImageViewHolder(view)
    }

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        if (isAddPosition(position)) {
            holder.bindAdd()
        } else {
            holder.bindImage(items[position])
        }
    }

    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val imageView: ImageView = itemView.findViewById(R.id.iv_post_image)
        private val deleteView: ImageView = itemView.findViewById(R.id.iv_post_image_delete)

        /**
         * Each setting here undoes one made by bindImage, because a holder can be recycled between
         * the two kinds of row. Clearing the Glide request stops a pending image load from later
         * replacing the add icon.
         */
        fun bindAdd() {
            deleteView.visibility = View.GONE
            itemView.setBackgroundResource(R.drawable.bg_post_image_placeholder)
            GlideApp.with(context).clear(imageView)
            imageView.setImageResource(R.drawable.add_post)
            val padding = context.resources.getDimensionPixelSize(R.dimen.dp_10)
            imageView.setPadding(padding, padding, padding, padding)
            imageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            itemView.setOnClickListener { onAddClick?.invoke() }
            deleteView.setOnClickListener(null)
        }

        fun bindImage(path: String) {
            deleteView.visibility = View.VISIBLE
            itemView.setBackgroundResource(R.drawable.bg_post_image_rounded)
            imageView.setPadding(0, 0, 0, 0)
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            GlideApp.with(context)
                .load(path)
                .into(imageView)
            // The position is read when the click happens rather than when the row is bound, so it
            // stays correct after moveItem shifts rows.
            itemView.setOnClickListener { onImageClick?.invoke(bindingAdapterPosition) }
            deleteView.setOnClickListener { onDeleteClick?.invoke(bindingAdapterPosition) }
        }
    }
}
