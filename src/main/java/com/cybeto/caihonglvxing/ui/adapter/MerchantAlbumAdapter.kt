/*
 * Shows merchant album images in a list, each loaded with Glide using a placeholder. Tapping an
 * image opens ImagePreviewActivity with every available album URL, starting at the tapped image.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.MerchantAlbum
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity
import com.hjq.base.ktx.lazyFindViewById

class MerchantAlbumAdapter(context: Context) : AppAdapter<MerchantAlbum>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return AlbumViewHolder()
    }

    inner class AlbumViewHolder : AppViewHolder(R.layout.item_merchant_album) {
        private val ivAlbum: ImageView? by lazyFindViewById(R.id.iv_album_image)

        override fun onBindView(position: Int) {
            val item = getItem(position)
            GlideApp.with(context)
                .load(item.image_url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .into(ivAlbum!!)

            // The URL list is assembled when the image is clicked, from the adapter's current
            // data.
            ivAlbum?.setOnClickListener {
                val urls = ArrayList<String>()
                var index = 0
                // Items with a null URL are skipped, so the start index counts only earlier
                // non-null URLs. For example, with URLs [a, null, c], tapping position 2 gives
                // index 1.
                for (i in data.indices) {
                    val album = data[i]
                    album?.image_url?.let {
                        if (i == position) index = urls.size
                        urls.add(it)
                    }
                }
                ImagePreviewActivity.start(context, ArrayList(urls), index)
            }
        }
    }
}
