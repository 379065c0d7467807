/*
 * Lists the users who liked or favorited something, one GetLikesAndFavoritesApi.Bean per row.
 * ViewHolder fills each row from the Bean: a circular avatar, a verified badge, the username, an
 * info line and a type label. Tapping a row passes that Bean to onItemClick. LikeFavoriteItem
 * builds such a Bean from loose fields, with the action given as one of its two constants.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.dynamic.GetLikesAndFavoritesApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById
import timber.log.Timber

/**
 * 点赞和收藏列表适配器
 */
class LikeFavoriteAdapter(context: Context) :
    AppAdapter<GetLikesAndFavoritesApi.Bean>(context) {

    /**
     * Read when a row is tapped, not when it is bound, so a handler set after binding still
     * receives taps; while it is null, taps do nothing.
     */
    var onItemClick: ((GetLikesAndFavoritesApi.Bean) -> Unit)? = null

    /**
     * 点赞 / 收藏用户行：按 Bean 建行，action 即 Bean.type（1=点赞 2=收藏）
     */
    object LikeFavoriteItem {
        /**
         * Values for the action argument of invoke below, which the doc comment above says becomes
         * Bean.type.
         */
        const val ACTION_LIKE = 1
        const val ACTION_FAVORITE = 2

        /**
         * Calling LikeFavoriteItem(...) like a constructor lands here; the fields are passed to
         * Bean by position, in the order shown.
         */
        operator fun invoke(user_id: Int, username: String?, avatar: String?, is_verified: Boolean, action: Int) =
            GetLikesAndFavoritesApi.Bean(user_id, is_verified, avatar, username, action)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_like_favorite) {
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_like_favorite_avatar)
        private val ivVerified: ImageView? by lazyFindViewById(R.id.iv_like_favorite_verified)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_like_favorite_username)
        private val tvInfo: TextView? by lazyFindViewById(R.id.tv_like_favorite_info)
        private val tvType: TextView? by lazyFindViewById(R.id.tv_like_favorite_type)

        override fun onBindView(position: Int) {
            // A row with no item is left as it was bound before, including its old click listener.
            val item = getItem(position) ?: return
            Timber.d("LikeFavoriteAdapter onBindView - position: $position, user_id: ${item.user_id}, username: ${item.username}, type: ${item.type}")

            // 加载头像
            ivAvatar?.let {
                // CenterCrop first fills a square, then CircleCrop cuts the circle, so non-square
                // avatars come out round and undistorted; the same placeholder is used while
                // loading and on error.
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(MultiTransformation(CenterCrop(), CircleCrop()))
                    .into(it)
            }

            // 已认证标识
            ivVerified?.visibility = if (item.is_verified) View.VISIBLE else View.GONE

            // 用户名
            tvUsername?.text = item.username ?: ""

            // 用户信息字符串
            val userInfoStr = item.getUserInfoStr()
            // An empty info string hides the view entirely rather than leaving a blank line.
            tvInfo?.apply {
                text = userInfoStr
                visibility = if (userInfoStr.isNotEmpty()) View.VISIBLE else View.GONE
            }

            // 类型文本
            val typeText = item.getTypeText()
            // Unlike the info line, this view stays visible whatever text getTypeText returns.
            tvType?.text = typeText

            // 设置点击事件
            itemView.setOnClickListener {
                // The listener is replaced on every bind and captures this item, so a recycled
                // holder reports the item it now shows.
                Timber.d("LikeFavoriteAdapter 点击用户: ${item.user_id}, username: ${item.username}")
                onItemClick?.invoke(item)
            }
        }
    }
}
