/*
 * Shows activity registration records in a list, one row per record, with avatar, username,
 * creation time and an area that depends on the record's status. The ViewHolder takes the bean at
 * its position and loads the avatar with Glide. It then uses the numeric status to show or hide
 * the status label, the rejection reason and the approve/reject button row. Taps on those buttons
 * go to onApproveClick and onRejectClick, which the owner assigns. While a callback is null,
 * tapping its button does nothing.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.activity.GetActivityRegistrationsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.base.ktx.lazyFindViewById

class ActivityRegistrationAdapter(context: Context) : AppAdapter<GetActivityRegistrationsApi.Bean>(context) {

    // 点击回调
    var onApproveClick: ((GetActivityRegistrationsApi.Bean) -> Unit)? = null
    /**
     * Both callbacks are read only when a button is tapped, so assigning them after binding still
     * works for rows already on screen.
     */
    var onRejectClick: ((GetActivityRegistrationsApi.Bean) -> Unit)? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetActivityRegistrationsApi.Bean>.AppViewHolder(R.layout.item_activity_registration) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvUsername: TextView? by lazyFindViewById(R.id.tv_username)
        private val tvCreateTime: TextView? by lazyFindViewById(R.id.tv_create_time)
        private val tvStatus: TextView? by lazyFindViewById(R.id.tv_status)
        private val tvReason: TextView? by lazyFindViewById(R.id.tv_reason)
        private val llActions: LinearLayout? by lazyFindViewById(R.id.ll_actions)
        private val tvApprove: TextView? by lazyFindViewById(R.id.tv_approve)
        private val tvReject: TextView? by lazyFindViewById(R.id.tv_reject)

        override fun onBindView(position: Int) {
            // With no item at this position the row is left as last bound, since nothing below
            // gets reset.
            val item = getItem(position) ?: return

            // 加载头像
            item.avatar?.let { avatarUrl ->
                GlideApp.with(context)
                    .load(avatarUrl)
                    .placeholder(R.drawable.default_avatar)
                    .circleCrop()
                    .into(ivAvatar!!)
            } ?: ivAvatar?.let {
                // Rows are recycled, so a pending Glide load for an earlier item is cancelled
                // first; otherwise it could overwrite the default avatar set next.
                GlideApp.with(context).clear(it)
                it.setImageResource(R.drawable.default_avatar)
            }

            // 用户名
            tvUsername?.text = item.username ?: ""

            // 创建时间
            tvCreateTime?.text = item.created_at ?: ""
            tvCreateTime?.visibility = View.VISIBLE

            // 根据状态显示不同UI
            val status = item.status ?: 0
            // A null status counts as 0 and shows the pending buttons. A value outside 0 to 3
            // matches no branch, so the recycled row keeps its previous status, reason and button
            // visibility.
            when (status) {
                0 -> {
                    // 待审批：显示操作按钮，隐藏状态和原因
                    tvStatus?.visibility = View.GONE
                    tvReason?.visibility = View.GONE
                    llActions?.visibility = View.VISIBLE
                }

                1 -> {
                    // 已同意：显示"已同意"文字，隐藏原因和按钮
                    tvStatus?.text = "已同意"
                    tvStatus?.visibility = View.VISIBLE
                    tvReason?.visibility = View.GONE
                    llActions?.visibility = View.GONE
                }

                2 -> {
                    // 已拒绝：显示"已拒绝"文字和原因，隐藏按钮
                    tvStatus?.text = "已拒绝"
                    tvStatus?.visibility = View.VISIBLE
                    llActions?.visibility = View.GONE

                    // The reason line only appears with text. A null or empty reason hides it
                    // rather than showing the bare prefix.
                    if (!item.reason.isNullOrEmpty()) {
                        tvReason?.text = "拒绝原因：${item.reason}"
                        tvReason?.visibility = View.VISIBLE
                    } else {
                        tvReason?.visibility = View.GONE
                    }
                }

                3 -> {
                    // 活动已关闭：显示关闭信息，隐藏原因和按钮
                    tvStatus?.text = "活动已关闭"
                    tvStatus?.visibility = View.VISIBLE
                    tvReason?.visibility = View.GONE
                    llActions?.visibility = View.GONE
                }
            }

            // Listeners are set again on every bind so each closure captures this row's current
            // item instead of one from a recycled binding.
            tvApprove?.setOnClickListener { onApproveClick?.invoke(item) }
            tvReject?.setOnClickListener { onRejectClick?.invoke(item) }
        }
    }
}
