/*
 * Shows a ranked list of users on one row layout, for either a points ranking or a withdrawal
 * ranking. Items are typed `Any`, and the flag set through `setRankingType` decides which Bean
 * type `onBindView` casts each item to. If an item is not of that type, the safe cast yields null
 * and its name, value and avatar are left as they were. Rank is taken from the position, so the
 * list must arrive in rank order.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.points.GetPointsRankingApi
import com.cybeto.caihonglvxing.http.api.points.GetWithdrawalRankingApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.shape.view.ShapeImageView

class RankingAdapter(context: Context) : AppAdapter<Any>(context) {

    /**
     * Defaults to the points ranking.
     */
    private var isPointsRanking = true

    /**
     * Only stores the flag; rows already bound keep their text until they are rebound.
     */
    fun setRankingType(isPoints: Boolean) {
        this.isPointsRanking = isPoints
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder = ViewHolder()

    inner class ViewHolder : AppViewHolder(R.layout.item_ranking) {
        private val tvRank: TextView? by lazyFindViewById(R.id.tv_rank)
        private val ivRank: ImageView? by lazyFindViewById(R.id.iv_rank)
        private val ivAvatar: ShapeImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_username)
        private val tvValue: TextView? by lazyFindViewById(R.id.tv_value)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return
            // Position is zero-based, so position 0 becomes rank 1.
            val rank = position + 1

            // The top three ranks hide the number and load an image into `ivRank`, while the
            // others show the number and hide the image. Both visibilities are set because holders
            // are reused.
            when (rank) {
                1 -> {
                    tvRank?.visibility = View.GONE
                    ivRank?.visibility = View.VISIBLE
                    ivRank?.let {
                        GlideApp.with(context).load("https://assets.example/attach_files/miniprogram_resource/rank1.png").into(it)
                    }
                }
                2 -> {
                    tvRank?.visibility = View.GONE
                    ivRank?.visibility = View.VISIBLE
                    ivRank?.let {
                        GlideApp.with(context).load("https://assets.example/attach_files/miniprogram_resource/rank2.png").into(it)
                    }
                }
                3 -> {
                    tvRank?.visibility = View.GONE
                    ivRank?.visibility = View.VISIBLE
                    ivRank?.let {
                        GlideApp.with(context).load("https://assets.example/attach_files/miniprogram_resource/rank3.png").into(it)
                    }
                }
                else -> {
                    tvRank?.visibility = View.VISIBLE
                    ivRank?.visibility = View.GONE
                    tvRank?.text = "$rank"
                }
            }

            // 根据类型显示用户信息
            if (isPointsRanking) {
                val pointsItem = item as? GetPointsRankingApi.Bean
                pointsItem?.let {
                    tvUsername?.text = it.username ?: ""
                    // A null points value shows as 0.
                    tvValue?.text = "${it.points ?: 0}积分"
                    ivAvatar?.let { iv ->
                        GlideApp.with(context).load(it.avatar).circleCrop().into(iv)
                    }
                }
            } else {
                val withdrawalItem = item as? GetWithdrawalRankingApi.Bean
                withdrawalItem?.let {
                    tvUsername?.text = it.username ?: ""
                    // One decimal place in the default locale, so 12.34 shows "12.3" and a null
                    // amount shows "0.0".
                    tvValue?.text = "${String.format("%.1f", it.money ?: 0.0)}元"
                    ivAvatar?.let { iv ->
                        GlideApp.with(context).load(it.avatar).circleCrop().into(iv)
                    }
                }
            }
        }
    }
}
