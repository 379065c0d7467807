/*
 * Shows a grid of image URLs followed by an add tile, but only while there are fewer than
 * `MAX_IMAGE_COUNT` images. The tile always sits at index `images.size`. The add and remove
 * methods update the list and then send fine-grained notifications, so the tile is removed when
 * the cap is reached and re-inserted when an image is removed. A tap on the tile or on a delete
 * icon only reports to the listener. The adapter never removes an image by itself, so the listener
 * has to call `removeImage`. A tap on an image opens a full-screen viewer.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader

/**
 * 图片网格适配器
 *
 * 功能：
 * 1. 显示可删除的图片列表
 * 2. 添加图片按钮
 * 3. 图片预览
 */
class ActivityImageGridAdapter(
    private val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val TYPE_IMAGE = 0
        private const val TYPE_ADD = 1
        /**
         * At this count `getItemCount` drops the add tile.
         */
        private const val MAX_IMAGE_COUNT = 12  // 最大图片数量
    }

    private val images = mutableListOf<String>()
    /**
     * While this is null, add and delete taps do nothing.
     */
    private var listener: OnImageActionListener? = null

    interface OnImageActionListener {
        fun onAddImageClicked()
        fun onImageDeleteClicked(position: Int)
    }

    fun setOnImageActionListener(listener: OnImageActionListener?) {
        this.listener = listener
    }

    fun setImages(images: List<String>) {
        this.images.clear()
        this.images.addAll(images)
        notifyDataSetChanged()
    }

    /**
     * A copy is returned, so callers cannot change the adapter's list.
     */
    fun getImages(): List<String> = images.toList()

    fun addImage(imageUrl: String) {
        // Calls made at the cap are ignored.
        if (images.size < MAX_IMAGE_COUNT) {
            images.add(imageUrl)
            notifyItemInserted(images.size - 1)
            // Example: with 11 images, the new one goes to 11 and the add tile moves to 12; the
            // size is now 12, so the tile at 12 is removed.
            if (images.size == MAX_IMAGE_COUNT) notifyItemRemoved(images.size)
        }
    }

    fun addImages(imageUrls: List<String>) {
        // Example: with 10 images and 5 URLs, canAdd is 2, so positions 10 and 11 are inserted and
        // the tile is removed. At the cap, take(0) is empty and nothing happens.
        val canAdd = MAX_IMAGE_COUNT - images.size
        val toAdd = imageUrls.take(canAdd)
        if (toAdd.isNotEmpty()) {
            val start = images.size
            images.addAll(toAdd)
            notifyItemRangeInserted(start, toAdd.size)
            if (images.size == MAX_IMAGE_COUNT) notifyItemRemoved(images.size)
        }
    }

    fun removeImage(position: Int) {
        // Positions outside the image range, including the add tile's index, are ignored.
        if (position in 0 until images.size) {
            images.removeAt(position)
            notifyItemRemoved(position)
            // Example: removing one of 12 leaves 11, so the tile is inserted at 11; removing one
            // of 5 leaves 4, so the tile at 4 is redrawn.
            if (images.size < MAX_IMAGE_COUNT) {
                // After removal, index images.size is the add-button slot, so it is inserted if it
                // was hidden, otherwise redrawn.
                if (images.size == MAX_IMAGE_COUNT - 1) notifyItemInserted(images.size) else notifyItemChanged(images.size)  // 更新添加按钮
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        // Any position past the last image is the add tile.
        return if (position < images.size) TYPE_IMAGE else TYPE_ADD
    }

    override fun getItemCount(): Int {
        // 图片数量 + 1个添加按钮（如果未达到上限）
        return if (images.size < MAX_IMAGE_COUNT) {
            images.size + 1
        } else {
            images.size
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        return if (viewType == TYPE_IMAGE) {
            val view = inflater.inflate(R.layout.item_activity_image_grid, parent, false)
            ImageViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.item_activity_image_add, parent, false)
            AddViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The holder class decides the binding, so the add tile never reads from `images`.
        when (holder) {
            is ImageViewHolder -> holder.bind(images[position], position)
            is AddViewHolder -> holder.bind()
        }
    }

    /**
     * 图片ViewHolder
     */
    inner class ImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val ivImage: ImageView = itemView.findViewById(R.id.iv_image)
        private val ivDelete: ImageView = itemView.findViewById(R.id.iv_delete)

        fun bind(imageUrl: String, position: Int) {
            // 加载图片
            GlideApp.with(context)
                .load(imageUrl)
                .centerCrop()
                .into(ivImage)

            // 点击预览图片
            ivImage.setOnClickListener {
                // The tapped ImageView is passed as the viewer's source view together with the
                // URL, and Glide loads the full image.
                val imageViewer = XPopup.Builder(context)
                    .asImageViewer(ivImage, imageUrl, SmartGlideImageLoader())
                imageViewer.show()
            }

            // 删除按钮
            ivDelete.setOnClickListener {
                // This reports the holder's current adapter position.
                val currentPosition = adapterPosition
                // Taps are skipped when the holder no longer has an adapter position, for example
                // while its row is being removed.
                if (currentPosition != RecyclerView.NO_POSITION) listener?.onImageDeleteClicked(currentPosition)
            }
        }
    }

    /**
     * 添加按钮ViewHolder
     */
    inner class AddViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
            // The listener is read at tap time, so a listener set after binding is still used.
            itemView.setOnClickListener {
                listener?.onAddImageClicked()
            }
        }
    }
}
