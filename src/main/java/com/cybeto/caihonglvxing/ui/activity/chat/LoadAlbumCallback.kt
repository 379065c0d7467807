/*
 * Fills the profile header from the album reply. With photos it shows a banner over them; with
 * none it shows a fixed background image instead. The toolbar height is set first in both cases,
 * with the larger value used for the banner. Banner and background visibility are set so only one
 * of them shows.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.view.View
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.user.GetAlbumListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy
import com.youth.banner.indicator.CircleIndicator

/**
 * 加载相册回调类
 */
class LoadAlbumCallback(
    private val activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<List<GetAlbumListApi.Bean>>>(activity) {

    override fun onHttpSuccess(result: HttpData<List<GetAlbumListApi.Bean>>) {
        val albumList = result.data
        // A null list and an empty list both take the background branch.
        if (!albumList.isNullOrEmpty()) {
            // 有照片，显示 Banner，隐藏默认背景
            // 调整 CollapsingToolbarLayout 高度
            activity.updateCollapsingToolbarHeight(500)
            activity.banner?.visibility = View.VISIBLE
            activity.ivBg?.visibility = View.GONE

            // 设置相册轮播
            activity.banner
                ?.setAdapter(AlbumBannerAdapter(albumList, activity))
                ?.addBannerLifecycleObserver(activity)
                ?.setIndicator(CircleIndicator(activity))
        } else {
            // 如果没有照片，保留默认背景
            activity.updateCollapsingToolbarHeight(360)
            activity.banner?.visibility = View.GONE
            activity.ivBg?.visibility = View.VISIBLE
            GlideApp.with(activity)
                .load(R.drawable.info_banner)
                .into(activity.ivBg!!)
        }
    }
}
