/*
 * Shows each album photo in a banner and opens a full-screen preview when one is tapped. Each bind
 * loads the photo URL into the holder's image view and sets a click listener that hands the whole
 * album to the preview.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.user.GetAlbumListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity
import com.youth.banner.adapter.BannerImageAdapter
import com.youth.banner.holder.BannerImageHolder

/**
 * 相册轮播适配器
 */
class AlbumBannerAdapter(
    private val list: List<GetAlbumListApi.Bean>,
    private val activity: OtherProfileActivity
) : BannerImageAdapter<GetAlbumListApi.Bean>(list) {

    override fun onBindView(holder: BannerImageHolder, data: GetAlbumListApi.Bean, position: Int, size: Int) {
        // 加载相册图片
        GlideApp.with(holder.itemView)
            .load(data.imageUrl)
            .placeholder(R.drawable.default_avatar)
            .into(holder.imageView)

        // The preview gets every URL in album order, so position picks the tapped photo as the
        // starting page.
        holder.imageView.setOnClickListener {
            ImagePreviewActivity.start(activity, ArrayList(list.map { it.imageUrl }), position)
        }
    }
}
