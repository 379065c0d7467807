/*
 * Binds activity beans to item_activity rows. Each holder looks up its views lazily. On each bind
 * it maps the review status to a status label, background and text color, and for approved items
 * it also uses the activity status. It then loads the cover with Glide and rebuilds the flexbox of
 * tags from scratch. The departure-city tag is added through addTagToFlexbox before the interest
 * tags, so it always comes first. The holder's own views are used through safe calls, so a view
 * that resolves to null is skipped instead of failing.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById

/**
 * 活动列表适配器
 *
 * 用于展示活动列表，支持以下特性：
 * - 显示活动封面、标题、状态
 * - 显示出发地标签
 * - 显示兴趣标签
 * - 显示活动人数和集合时间
 */
class ActivityAdapter(context: Context) :
    AppAdapter<GetActivityApi.Bean>(context) {

    /**
     * Every view type gets the same holder, since viewType is never checked.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppViewHolder(R.layout.item_activity) {
        private val ivCover by lazyFindViewById<ImageView>(R.id.iv_cover)
        private val tvTitle by lazyFindViewById<TextView>(R.id.tv_title)
        private val tvStatus by lazyFindViewById<TextView>(R.id.tv_status)
        private val flTags by lazyFindViewById<FlexboxLayout>(R.id.fl_tags)
        private val tvParticipants by lazyFindViewById<TextView>(R.id.tv_participants)
        private val tvGatherTime by lazyFindViewById<TextView>(R.id.tv_gather_time)

        /**
         * When getItem returns null nothing is bound, so the views keep whatever they showed
         * before.
         */
        override fun onBindView(position: Int) {
            val item = getItem(position)

            if (item != null) {
                // 标题
                tvTitle?.text = item.title

                // 状态处理逻辑
                val (statusText, statusBackground, statusTextColor) = when (item.status) {
                    // Only status 1 looks at activity_status. For example, status 1 with
                    // activity_status 3 gives 进行中 on green with white text, while status 0 gives
                    // 审核中 on orange whatever activity_status is. The colors are ARGB literals
                    // turned into Int for setTextColor.
                    0 -> Triple("审核中", R.drawable.tag_background_orange, 0xFF333333.toInt())
                    1 -> {
                        // 审核通过，根据活动状态显示
                        when (item.activity_status) {
                            0 -> Triple("未开始", R.drawable.tag_background_gray, 0xFF333333.toInt())
                            1 -> Triple("报名中", R.drawable.tag_background_green, 0xFFFFFFFF.toInt())
                            2 -> Triple("筹备中", R.drawable.tag_background_green, 0xFFFFFFFF.toInt())
                            3 -> Triple("进行中", R.drawable.tag_background_green, 0xFFFFFFFF.toInt())
                            4 -> Triple("已结束", R.drawable.tag_background_gray, 0xFF333333.toInt())
                            5 -> Triple("已取消", R.drawable.tag_background_gray, 0xFF333333.toInt())
                            else -> Triple("未知", R.drawable.tag_background_gray, 0xFF333333.toInt())
                        }
                    }
                    2 -> Triple("已拒绝", R.drawable.tag_background_red, 0xFFFFFFFF.toInt())
                    3 -> Triple("已关闭", R.drawable.tag_background_red, 0xFFFFFFFF.toInt())
                    else -> Triple("异常", R.drawable.tag_background_gray, 0xFF333333.toInt())
                }

                tvStatus?.text = statusText
                tvStatus?.setBackgroundResource(statusBackground)
                tvStatus?.setTextColor(statusTextColor)

                // 封面图
                ivCover?.let {
                    // asBitmap makes Glide decode a single still bitmap, so an animated cover
                    // shows only one frame.
                    GlideApp.with(context).asBitmap().load(item.cover_url).into(it)
                }

                // 清空标签容器
                flTags?.removeAllViews()

                // 出发地标签
                val gatherLocation = item.gathering_place_city?.takeIf { it.isNotEmpty() } ?: "未知"
                // A trailing 市 is dropped so the tag reads, for example, 广州出发 rather than 广州市出发. A
                // null or empty city becomes 未知出发.
                val formattedGatherLocation = if (gatherLocation.endsWith("市")) {
                    gatherLocation.dropLast(1)
                } else {
                    gatherLocation
                }
                // The container was cleared just above, so on a recycled row the location tag is
                // always first and old tags do not pile up.
                addTagToFlexbox("${formattedGatherLocation}出发", R.drawable.location_small)

                // 兴趣标签
                item.tags?.forEach { tag ->
                    val tagView = LayoutInflater.from(context).inflate(R.layout.item_flex_tag, flTags, false)
                    // Each interest tag repeats the inflation done in addTagToFlexbox with the
                    // default tag icon. A null tags list adds no tags.
                    val ivTagIcon = tagView.findViewById<ImageView>(R.id.iv_tag_icon)
                    val tvTagName = tagView.findViewById<TextView>(R.id.tv_tag_name)

                    // 如果ivTagIcon不为null，则使用该ImageView，否则跳过图标设置
                    ivTagIcon?.setImageResource(R.drawable.tag)
                    // tvTagName has no safe call, so item_flex_tag must contain tv_tag_name or
                    // binding throws.
                    tvTagName.text = tag.name
                    flTags?.addView(tagView)
                }

                // 人数
                tvParticipants?.text = "${item.participant_count}人团"

                // 集合时间
                tvGatherTime?.text = TimeUtil.formatGatheringTime(item.gathering_time)
            }
        }

        /**
         * 统一方法：向FlexboxLayout添加标签
         * @param text 标签文本
         * @param iconResId 图标资源ID（可选）
         */
        private fun addTagToFlexbox(text: String, iconResId: Int = R.drawable.tag) {
            // Passing flTags as parent with attachToRoot false gives the tag the container's
            // layout params but leaves attaching to addView. If flTags is null, the view is built
            // but never added.
            val tagView = LayoutInflater.from(context).inflate(R.layout.item_flex_tag, flTags, false)
            val ivTagIcon = tagView.findViewById<ImageView>(R.id.iv_tag_icon)
            val tvTagName = tagView.findViewById<TextView>(R.id.tv_tag_name)

            // The default icon is the generic tag drawable. The departure-city call passes
            // location_small instead.
            ivTagIcon?.setImageResource(iconResId)
            tvTagName.text = text
            flTags?.addView(tagView)
        }
    }
}
