/*
 * Shows a bottom-sheet comment composer with a text field, a grid of up to MAX_IMAGE_COUNT picked
 * image paths and a send button. The popup and its inner adapter share selectedImages. The adapter
 * renders that list plus a trailing add tile while there is room. The add tile opens
 * ImageSelectActivity for the remaining slots, and picked paths are appended to the list; delete
 * icons remove entries. Send trims the text, passes it with the paths to onSend, and dismisses.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity
import com.hjq.core.recycler.GridSpaceDecoration
import com.hjq.smallest.width.dp2px
import com.lxj.xpopup.core.BottomPopupView
import android.view.View

/**
 * 评论弹窗（底部弹出）
 *
 * 包含：
 * - 文本输入框
 * - 图片选择区域（最多 3 张）
 * - 发送按钮
 */
class PostCommentPopup(
    private val activity: AppActivity,
    private val hintText: String?,
    private val onSend: (content: String, images: List<String>) -> Unit
) : BottomPopupView(activity) {

    private companion object {
        private const val MAX_IMAGE_COUNT = 3
    }

    private var etComment: EditText? = null
    private var rvImages: RecyclerView? = null
    private var btnSend: View? = null

    /**
     * Paths are kept in pick order; the adapter reads this list directly, so every change must be
     * followed by notifyDataSetChanged.
     */
    private val selectedImages = mutableListOf<String>()
    private val adapter = CommentImageAdapter()

    override fun getImplLayoutId(): Int = R.layout.popup_post_comment

    override fun onCreate() {
        super.onCreate()

        etComment = findViewById(R.id.et_comment)
        rvImages = findViewById(R.id.rv_comment_images)
        btnSend = findViewById(R.id.btn_send)

        // 设置提示文字
        etComment?.hint = hintText

        // 配置 RecyclerView
        rvImages?.layoutManager = GridLayoutManager(context, MAX_IMAGE_COUNT)
        rvImages?.adapter = adapter
        rvImages?.addItemDecoration(GridSpaceDecoration(dp2px(8).toInt()))

        // 发送按钮
        btnSend?.setOnClickListener {
            // A missing field or blank text becomes an empty string, which is still sent; toList()
            // hands over a separate list, so later edits to selectedImages do not reach the
            // receiver.
            val content = etComment?.text?.toString()?.trim().orEmpty()
            onSend(content, selectedImages.toList())
            dismiss()
        }
    }

    private fun openImageSelector() {
        // Only the free slots are requested: with one image picked, maxCount is 3 - 1 = 2; with a
        // full list the method returns without opening the picker.
        val maxCount = MAX_IMAGE_COUNT - selectedImages.size
        if (maxCount <= 0) return

        ImageSelectActivity.start(activity, maxCount, object : ImageSelectActivity.OnImageSelectListener {
            override fun onSelected(data: MutableList<String>) {
                if (!data.isNullOrEmpty()) {
                    selectedImages.addAll(data)
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onCancel() {
                // 用户取消选择
            }
        })
    }

    /**
     * 图片选择适配器
     */
    private inner class CommentImageAdapter : RecyclerView.Adapter<CommentImageViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CommentImageViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_comment_image_select, parent, false)
            return CommentImageViewHolder(view)
        }

        override fun onBindViewHolder(holder: CommentImageViewHolder, position: Int) {
            // The add tile sits at the index just after the last image and exists only while fewer
            // than three images are picked; every other position binds the image at that index.
            if (position == selectedImages.size && selectedImages.size < MAX_IMAGE_COUNT) {
                // 添加按钮
                holder.bindAddItem()
                holder.itemView.setOnClickListener {
                    openImageSelector()
                }
                holder.deleteView?.setOnClickListener(null)
            } else {
                // 图片 item
                holder.bindImage(selectedImages[position])
                holder.itemView.setOnClickListener(null)
                holder.deleteView?.setOnClickListener {
                    selectedImages.removeAt(position)
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * For example, two images give 3 items (two images plus the add tile), and three images
         * give 3 items with no add tile.
         */
        override fun getItemCount(): Int {
            return if (selectedImages.size < MAX_IMAGE_COUNT) {
                selectedImages.size + 1  // 图片数量 + 添加按钮
            } else {
                selectedImages.size
            }
        }
    }


    /**
     * ViewHolder
     */
    private class CommentImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val imageView: ImageView? = itemView.findViewById(R.id.iv_comment_image)
        val deleteView: ImageView? = itemView.findViewById(R.id.iv_comment_delete)

        fun bindAddItem() {
            imageView?.setImageResource(R.drawable.add_pic)
            imageView?.scaleType = ImageView.ScaleType.CENTER_INSIDE
            deleteView?.visibility = View.GONE
        }

        /**
         * When the image view is missing nothing is bound, and the delete icon keeps whatever
         * visibility it had before.
         */
        fun bindImage(path: String) {
            if (imageView != null) {
                imageView.scaleType = ImageView.ScaleType.CENTER_CROP
                GlideApp.with(itemView)
                    .load(path)
                    .centerCrop()
                    .into(imageView)
                deleteView?.visibility = View.VISIBLE
            }
        }
    }
}
