/*
 * Shows a list of blocked users, where each row has a rounded avatar, the user name, a relative
 * block time and an unblock button. Items are held by AppAdapter. onBindView reads the item for
 * its position and hands it to the onUnblockClick callback when the button is pressed.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.graphics.Outline
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.user.GetBlockListApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

/**
 * 我的屏蔽列表 Adapter
 * 对应布局 item_my_block.xml。
 */
class MyBlockAdapter(context: Context) : AppAdapter<GetBlockListApi.Bean>(context) {

    /**
     * Set by the owner to handle unblock taps; it receives the row's bound item, and while it is
     * null, taps do nothing.
     */
    var onUnblockClick: ((GetBlockListApi.Bean) -> Unit)? = null

    /**
     * Every row uses the same holder, so viewType is ignored.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<GetBlockListApi.Bean>.AppViewHolder = ViewHolder()

    inner class ViewHolder : AppAdapter<GetBlockListApi.Bean>.AppViewHolder(R.layout.item_my_block) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)
        private val btnUnblock: TextView? by lazyFindViewById(R.id.btn_unblock)

        override fun onBindView(position: Int) {
            // A null item for this position returns early and leaves the row's views unchanged.
            val item = getItem(position) ?: return
            ivAvatar?.let {
                // 25dp is converted to pixels once and then used both for the outline clip and for
                // the Glide RoundedCorners transform.
                val radius = dp2px(25)
                // 圆角裁剪头像
                it.post {
                    it.clipToOutline = true
                    it.outlineProvider = object : ViewOutlineProvider() {
                        override fun getOutline(view: View, outline: Outline) {
                            outline.setRoundRect(0, 0, view.width, view.height, radius.toFloat())
                        }
                    }
                }
                // The image is center-cropped and then given rounded corners; the same placeholder
                // is shown while loading and on failure.
                GlideApp.with(this@MyBlockAdapter.getContext())
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), RoundedCorners(radius)))
                    .into(it)
            }
            tvNickname?.text = item.username
            // The block time is turned into relative text by TimeUtil and shown after a fixed
            // label.
            tvTime?.text = "拉黑时间：${TimeUtil.getRelativeTime(item.created_at)}"
            // The listener is reassigned on every bind so that it captures the item for the
            // current position, not one left from a recycled row.
            btnUnblock?.setOnClickListener { onUnblockClick?.invoke(item) }
        }

        private fun dp2px(dp: Int): Int {
            val density = this@MyBlockAdapter.getContext().resources.displayMetrics.density
            // Rounds to the nearest pixel: at density 3.0, 25dp gives 75 + 0.5 = 75.5, which
            // truncates to 75; at 2.625, 65.625 + 0.5 gives 66.
            return (dp * density + 0.5f).toInt()
        }
    }
}
