/*
 * Binds album photo items into a RecyclerView: each holder loads the item's image URL with Glide,
 * center-cropped, and shows an overlay and a label when the item is flagged hidden. Views are
 * looked up lazily and may be null, so every view access is null-safe.
 */
package com.cybeto.caihonglvxing.ui.adapter.album

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.album.GetMyAlbumApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.shape.view.ShapeImageView

/**
 * 个人相册 RecyclerView 适配器
 * 用于展示用户上传的照片列表，支持显示隐藏状态
 */
class AlbumAdapter(activity: Activity) : AppAdapter<GetMyAlbumApi.AlbumItem>(activity) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_album_image) {

        private val imageView: ShapeImageView? by lazyFindViewById(R.id.iv_album_image)
        private val overlayView: View? by lazyFindViewById(R.id.v_hidden_overlay)
        private val hiddenLabel: ImageView? by lazyFindViewById(R.id.iv_hidden_label)

        override fun onBindView(position: Int) {
            // If getItem yields null, binding stops here and the recycled views keep whatever
            // image and overlay state the previous bind set.
            val item = getItem(position) ?: return

            // 加载图片
            item.image_url?.let { imageUrl ->
                GlideApp.with(context)
                    .load(imageUrl)
                    .centerCrop()
                    .into(imageView ?: return)
            } ?: imageView?.let { GlideApp.with(context).clear(it) }

            // 处理隐藏状态
            val isHidden = item.is_hidden == true
            // A null is_hidden counts as not hidden, because only an explicit true shows the
            // overlay and label; both views are set every bind so recycled holders never keep a
            // stale state.
            overlayView?.visibility = if (isHidden) View.VISIBLE else View.GONE
            hiddenLabel?.visibility = if (isHidden) View.VISIBLE else View.GONE
        }
    }
}
