/*
 * Binds GroupBean rows: a rounded avatar, the name, a member count with a default of 0, and the
 * announcement with a fallback text. It also shows up to three tag chips built in code into a
 * FlexboxLayout, and a status label whose text, color and background depend on is_joined. Because
 * rows are recycled, every bind resets each view, including removing the previous tag chips.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.other.AppUtils
import com.hjq.base.ktx.lazyFindViewById

/**
 * 群组列表适配器
 */
class GroupListAdapter(context: Context) : AppAdapter<GroupBean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return GroupViewHolder()
    }

    inner class GroupViewHolder : AppViewHolder(R.layout.item_group) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_group_avatar)
        private val tvName: TextView? by lazyFindViewById(R.id.tv_group_name)
        private val tvMemberCount: TextView? by lazyFindViewById(R.id.tv_member_count)
        private val tvAnnouncement: TextView? by lazyFindViewById(R.id.tv_announcement)
        private val flTags: FlexboxLayout? by lazyFindViewById(R.id.fl_group_tags)
        private val tvStatus: TextView? by lazyFindViewById(R.id.tv_status)

        override fun onBindView(position: Int) {
            // getItem's result is used directly, without the null check the other adapters use.
            val item = getItem(position)

            // 加载群头像
            GlideApp.with(context)
                .load(item.avatar)
                .placeholder(R.drawable.placeholder)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(AppUtils.dp2px(context, 8f))))
                .into(ivAvatar!!)

            // 群名
            tvName?.text = item.name

            // 成员数
            tvMemberCount?.text = "${item.member_count ?: 0}人"

            // 公告
            tvAnnouncement?.text = item.announcement ?: "暂无公告"

            // 标签（动态生成）
            bindTags(item.tags)

            // 状态（已加入/详情）
            if (item.is_joined == true) {
                // The joined state is green text with no background. A null or false is_joined
                // falls to the "details" branch.
                tvStatus?.text = "已加入"
                tvStatus?.setTextColor(Color.parseColor("#4CD964"))
                // Clears the background a recycled row may still have from the "details" branch.
                tvStatus?.background = null
            } else {
                tvStatus?.text = "详情"
                tvStatus?.setTextColor(Color.WHITE)
                // Text color and background are both set so a row reused from the joined state
                // loses its green text.
                tvStatus?.setBackgroundResource(R.drawable.bg_rounded_green)
            }
        }

        /**
         * 动态绑定标签到 FlexboxLayout
         */
        private fun bindTags(tags: List<String>?) {
            // Captured outside apply because, inside it, a bare context would refer to the
            // FlexboxLayout's own context property.
            val adapterContext = this@GroupListAdapter.context
            flTags?.apply {
                // Chips are rebuilt from scratch each bind; without this, recycled rows would
                // accumulate tags from earlier items.
                removeAllViews()

                // Blank tags are dropped before taking three, e.g. ["a", " ", "b", "c", "d"]
                // yields a, b, c; a null list yields none.
                val tagList = tags?.filter { it.isNotBlank() }?.take(3) ?: emptyList()
                if (tagList.isEmpty()) {
                    visibility = View.GONE
                    // This returns from bindTags itself, since apply is inline, leaving the
                    // container hidden.
                    return
                }

                visibility = View.VISIBLE

                tagList.forEach { tagName ->
                    val tagView = TextView(adapterContext).apply {
                        text = tagName
                        setTextColor(Color.WHITE)
                        textSize = 10f
                        setPadding(
                            AppUtils.dpToPx(adapterContext, 6f),
                            AppUtils.dpToPx(adapterContext, 2f),
                            AppUtils.dpToPx(adapterContext, 6f),
                            AppUtils.dpToPx(adapterContext, 2f)
                        )
                        setBackgroundResource(R.drawable.bg_tag_orange)

                        // Margins only on the right and bottom, 6dp each, give spacing between
                        // chips on a line and between wrapped lines.
                        layoutParams = FlexboxLayout.LayoutParams(
                            FlexboxLayout.LayoutParams.WRAP_CONTENT,
                            FlexboxLayout.LayoutParams.WRAP_CONTENT
                        ).apply {
                            setMargins(
                                0, 0,
                                AppUtils.dpToPx(adapterContext, 6f),
                                AppUtils.dpToPx(adapterContext, 6f)
                            )
                        }
                    }
                    addView(tagView)
                }
            }
        }
    }
}
