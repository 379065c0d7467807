/*
 * Turns one ActivityPreviewData into an ordered list of typed rows and shows them in a
 * RecyclerView. setData rebuilds that list: the header comes first, then each section through
 * addSection, which puts a title row before the section's rows, and then the whole list is
 * refreshed. getItemViewType gives each row a view-type constant, and detail rows are split three
 * ways by their type field. onCreateViewHolder inflates the layout for that constant, and
 * onBindViewHolder casts the holder and calls its bind. The holders are inner classes, so they can
 * use the adapter's context for Glide, the XPopup image viewer and the video player launch.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.BulletSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ui.activity.act.ActivityPreviewActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader

/**
 * 活动预览列表适配器
 */
class ActivityPreviewAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * One entry per row. Header, TimeLocation and Expense each hold the whole preview data object,
     * while the other entries hold only the piece they show.
     */
    sealed class PreviewItem {
        data class Header(val data: ActivityPreviewActivity.ActivityPreviewData) : PreviewItem()
        data class SectionHeader(val title: String) : PreviewItem()
        data class Detail(val detail: ActivityDetailItemBean) : PreviewItem()
        data class Schedule(val schedule: ActivityScheduleBean) : PreviewItem()
        data class TimeLocation(val data: ActivityPreviewActivity.ActivityPreviewData) : PreviewItem()
        data class Expense(val data: ActivityPreviewActivity.ActivityPreviewData) : PreviewItem()
        data class TextList(val content: String) : PreviewItem()
        data class Paragraph(val content: String) : PreviewItem()
    }

    /**
     * Flat row list whose indexes are the RecyclerView positions. It starts empty, so getItemCount
     * is 0 until setData runs, and each setData call replaces it completely.
     */
    private val items = ArrayList<PreviewItem>()

    /**
     * View-type constants must stay distinct, and getItemViewType and onCreateViewHolder must
     * agree on them, because onBindViewHolder casts each holder on that assumption.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SECTION_HEADER = 1
        private const val TYPE_DETAIL_TEXT = 2
        private const val TYPE_DETAIL_IMAGE = 3
        private const val TYPE_DETAIL_VIDEO = 4
        private const val TYPE_SCHEDULE = 5
        private const val TYPE_TIME_LOCATION = 6
        private const val TYPE_EXPENSE = 7
        private const val TYPE_TEXT_LIST = 8
        private const val TYPE_PARAGRAPH = 9
    }

    /**
     * Sections are added in a fixed order. With 2 details, no schedules and every text field
     * empty, the rows are Header, 图文详情 title, Detail, Detail, 集合时间/地点 title, TimeLocation, 费用
     * title and Expense, which is 8 rows. The time/location and expense sections are always
     * present because their lists hold one element.
     */
    fun setData(data: ActivityPreviewActivity.ActivityPreviewData) {
        // Clearing first keeps a second call from adding its rows after the rows of the first.
        items.clear()
        items.add(PreviewItem.Header(data))

        // 图文详情
        addSection("图文详情", data.details.map { PreviewItem.Detail(it) })

        // 行程安排
        addSection("行程安排", data.schedules.map { PreviewItem.Schedule(it) })

        // 集合时间/地点
        addSection("集合时间/地点", listOf(PreviewItem.TimeLocation(data)))

        // 费用
        addSection("费用", listOf(PreviewItem.Expense(data)))

        // 参团要求
        if (data.requirements.isNotEmpty()) addSection("参团要求", listOf(PreviewItem.TextList(data.requirements)))

        // 注意事项
        if (data.importantNotes.isNotEmpty()) addSection("注意事项", listOf(PreviewItem.TextList(data.importantNotes)))

        // 装备建议
        if (data.equipmentSuggestions.isNotEmpty()) addSection("装备建议", listOf(PreviewItem.TextList(data.equipmentSuggestions)))

        // 责任声明
        if (data.responsibilityStatement.isNotEmpty()) addSection("责任声明", listOf(PreviewItem.Paragraph(data.responsibilityStatement)))

        // 活动提示
        if (data.activityTips.isNotEmpty()) addSection("活动提示", listOf(PreviewItem.Paragraph(data.activityTips)))

        // The whole list was replaced, so the adapter refreshes everything instead of sending
        // item-level change events.
        notifyDataSetChanged()
    }

    /**
     * An empty list adds nothing, not even its title, so no section heading appears without rows
     * below it.
     */
    private fun addSection(title: String, list: List<PreviewItem>) {
        if (list.isEmpty()) return
        items.add(PreviewItem.SectionHeader(title))
        items.addAll(list)
    }

    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is PreviewItem.Header -> TYPE_HEADER
            is PreviewItem.SectionHeader -> TYPE_SECTION_HEADER
            is PreviewItem.Detail -> {
                // Type 1 shows an image and type 2 a video. Any other value, including 0 or an
                // unknown number, falls back to the text layout.
                when (item.detail.type) {
                    1 -> TYPE_DETAIL_IMAGE
                    2 -> TYPE_DETAIL_VIDEO
                    else -> TYPE_DETAIL_TEXT
                }
            }
            is PreviewItem.Schedule -> TYPE_SCHEDULE
            is PreviewItem.TimeLocation -> TYPE_TIME_LOCATION
            is PreviewItem.Expense -> TYPE_EXPENSE
            is PreviewItem.TextList -> TYPE_TEXT_LIST
            is PreviewItem.Paragraph -> TYPE_PARAGRAPH
        }
    }

    /**
     * Each layout is inflated with attachToRoot false because the RecyclerView attaches item views
     * itself. An unknown view type gets the section-header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(inflater.inflate(R.layout.item_activity_preview_header, parent, false))
            TYPE_SECTION_HEADER -> SectionHeaderViewHolder(inflater.inflate(R.layout.item_add_activity_section_header, parent, false))
            TYPE_DETAIL_TEXT -> DetailTextViewHolder(inflater.inflate(R.layout.item_activity_detail_text, parent, false))
            TYPE_DETAIL_IMAGE -> DetailImageViewHolder(inflater.inflate(R.layout.item_activity_detail_image, parent, false))
            TYPE_DETAIL_VIDEO -> DetailVideoViewHolder(inflater.inflate(R.layout.item_activity_detail_video, parent, false))
            TYPE_SCHEDULE -> ScheduleViewHolder(inflater.inflate(R.layout.item_activity_schedule, parent, false))
            TYPE_TIME_LOCATION -> TimeLocationViewHolder(inflater.inflate(R.layout.item_activity_time_location, parent, false))
            TYPE_EXPENSE -> ExpenseViewHolder(inflater.inflate(R.layout.item_add_activity_expense, parent, false))
            TYPE_TEXT_LIST -> TextListViewHolder(inflater.inflate(R.layout.item_activity_text_list, parent, false))
            TYPE_PARAGRAPH -> ParagraphViewHolder(inflater.inflate(R.layout.item_add_activity_paragraph, parent, false))
            else -> SectionHeaderViewHolder(inflater.inflate(R.layout.item_add_activity_section_header, parent, false))
        }
    }

    /**
     * The casts hold because the holder was created for the view type that getItemViewType chose
     * from this same item. If those mappings drift apart, a ClassCastException is thrown here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (item) {
            is PreviewItem.Header -> (holder as HeaderViewHolder).bind(item.data)
            is PreviewItem.SectionHeader -> (holder as SectionHeaderViewHolder).bind(item.title)
            is PreviewItem.Detail -> {
                // Detail rows can use any of three holder types, so the holder is matched by type
                // instead of cast. A holder of another type binds nothing.
                when (holder) {
                    is DetailTextViewHolder -> holder.bind(item.detail)
                    is DetailImageViewHolder -> holder.bind(item.detail)
                    is DetailVideoViewHolder -> holder.bind(item.detail)
                }
            }
            is PreviewItem.Schedule -> (holder as ScheduleViewHolder).bind(item.schedule)
            is PreviewItem.TimeLocation -> (holder as TimeLocationViewHolder).bind(item.data)
            is PreviewItem.Expense -> (holder as ExpenseViewHolder).bind(item.data)
            is PreviewItem.TextList -> (holder as TextListViewHolder).bind(item.content)
            is PreviewItem.Paragraph -> (holder as ParagraphViewHolder).bind(item.content)
        }
    }

    override fun getItemCount(): Int = items.size

    // --- ViewHolders ---

    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These lookups run once per holder, and the views are reused on every later bind.
         */
        private val ivCover: ImageView = itemView.findViewById<ImageView>(R.id.iv_preview_cover)
        private val tvTitle: TextView = itemView.findViewById<TextView>(R.id.tv_preview_title)
        private val tvCount: TextView = itemView.findViewById<TextView>(R.id.tv_preview_count)
        private val tvIntro: TextView = itemView.findViewById<TextView>(R.id.tv_preview_intro)
        private val flTags: FlexboxLayout = itemView.findViewById<FlexboxLayout>(R.id.fl_preview_tags)

        /**
         * With an empty cover URL, the default drawable is set directly and no Glide load is made.
         * Otherwise that drawable shows as a placeholder while the URL loads.
         */
        fun bind(data: ActivityPreviewActivity.ActivityPreviewData) {
            if (data.coverUrl.isNotEmpty()) {
                GlideApp.with(context)
                    .load(data.coverUrl)
                    .placeholder(R.drawable.ic_activity_bg)
                    .into(ivCover)
            } else {
                ivCover.setImageResource(R.drawable.ic_activity_bg)
            }
            tvTitle.text = data.title
            // With 12 participants and a minimum of 5, this reads "参团人数：12 | 5人成团".
            tvCount.text = "参团人数：${data.participantCount} | ${data.minParticipantCount}人成团"
            tvIntro.text = data.intro

            // Recycled holders still hold the tags from their last bind, so the container is
            // emptied before the new tags are added.
            flTags.removeAllViews()
            if (data.tagNames.isNotEmpty()) {
                val inflater = LayoutInflater.from(itemView.context)
                for (tagName in data.tagNames) {
                    // Passing flTags as the parent gives the tag view the right layout params.
                    // Because attachToRoot is false, addView below attaches it exactly once.
                    val tagView = inflater.inflate(R.layout.item_add_activity_tag, flTags, false)
                    tagView.findViewById<TextView>(R.id.tv_tag_name).text = tagName
                    flTags.addView(tagView)
                }
            }
        }
    }

    inner class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById<TextView>(R.id.tv_section_title)
        private val tvEdit: TextView = itemView.findViewById<TextView>(R.id.tv_section_edit)
        private val divider: View = itemView.findViewById<View>(R.id.v_header_divider)

        /**
         * The edit action is always hidden and the divider always shown for every section title in
         * this adapter.
         */
        fun bind(title: String) {
            tvTitle.text = title
            tvEdit.visibility = View.GONE
            divider.visibility = View.VISIBLE
        }
    }

    inner class DetailTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The title is nullable and reached only through safe calls, so a layout without this view
         * still binds.
         */
        private val tvTitle: TextView? = itemView.findViewById<TextView>(R.id.tv_detail_title)
        private val tvContent: TextView = itemView.findViewById<TextView>(R.id.tv_detail_content)

        fun bind(detail: ActivityDetailItemBean) {
            if (!detail.title.isNullOrEmpty()) {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = detail.title
            } else {
                tvTitle?.visibility = View.GONE
            }
            // A null content shows as an empty string, which also overwrites any text left from a
            // recycled row.
            tvContent.text = detail.content ?: ""
        }
    }

    inner class DetailImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivImage: ImageView = itemView.findViewById<ImageView>(R.id.iv_detail_image)
        private val tvCaption: TextView? = itemView.findViewById<TextView>(R.id.tv_detail_caption)

        fun bind(detail: ActivityDetailItemBean) {
            // image_url is preferred and image is the fallback. With neither present, no load is
            // made and any earlier image and viewer listener are cleared.
            val imgUrl = detail.image_url ?: detail.image
            if (!imgUrl.isNullOrEmpty()) {
                GlideApp.with(context).load(imgUrl).into(ivImage)
                // Tapping opens the XPopup image viewer from this ImageView for the same URL, and
                // SmartGlideImageLoader loads the full image.
                ivImage.setOnClickListener {
                    XPopup.Builder(context)
                        .asImageViewer(ivImage, imgUrl, SmartGlideImageLoader())
                        .show()
                }
            } else {
                GlideApp.with(context).clear(ivImage)
                ivImage.setOnClickListener(null)
            }

            // The caption row is hidden when the caption is null or empty, so an old caption
            // cannot stay visible after recycling.
            if (!detail.caption.isNullOrEmpty()) {
                tvCaption?.visibility = View.VISIBLE
                tvCaption?.text = detail.caption
            } else {
                tvCaption?.visibility = View.GONE
            }
        }
    }

    inner class DetailVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById<ImageView>(R.id.iv_video_cover)
        private val tvCaption: TextView? = itemView.findViewById<TextView>(R.id.tv_video_caption)

        fun bind(detail: ActivityDetailItemBean) {
            // cover_url is preferred over video_cover, and video_url is preferred over video.
            // Either pair may end up null.
            val coverUrl = detail.cover_url ?: detail.video_cover
            val videoUrl = detail.video_url ?: detail.video

            if (!coverUrl.isNullOrEmpty()) {
                GlideApp.with(context).load(coverUrl).into(ivCover)
            } else {
                GlideApp.with(context).clear(ivCover)
            }

            // The listener is set again on every bind, so it captures this row's URL. With no URL
            // the tap does nothing, and the player title falls back to "预览视频" when there is no
            // caption.
            itemView.setOnClickListener {
                if (!videoUrl.isNullOrEmpty()) {
                    VideoPlayerActivity.start(context, videoUrl, false, detail.caption ?: "预览视频")
                }
            }

            if (!detail.caption.isNullOrEmpty()) {
                tvCaption?.visibility = View.VISIBLE
                tvCaption?.text = detail.caption
            } else {
                tvCaption?.visibility = View.GONE
            }
        }
    }

    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById<TextView>(R.id.tv_schedule_title)
        private val tvContent: TextView = itemView.findViewById<TextView>(R.id.tv_schedule_content)

        fun bind(schedule: ActivityScheduleBean) {
            // A null title or content shows as an empty string.
            tvTitle.text = schedule.title ?: ""
            tvContent.text = schedule.content ?: ""
        }
    }

    inner class TimeLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTime: TextView = itemView.findViewById<TextView>(R.id.tv_gathering_time)
        private val tvLocation: TextView = itemView.findViewById<TextView>(R.id.tv_gathering_location)

        fun bind(data: ActivityPreviewActivity.ActivityPreviewData) {
            tvTime.text = data.gatheringTime
            // The address text comes whole from the data object's fullGatheringAddress.
            tvLocation.text = data.fullGatheringAddress()
        }
    }

    inner class ExpenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle1: TextView = itemView.findViewById<TextView>(R.id.tv_expense_title1)
        private val tvDesc1: TextView = itemView.findViewById<TextView>(R.id.tv_expense_desc1)
        private val tvTitle2: TextView = itemView.findViewById<TextView>(R.id.tv_expense_title2)
        private val tvDesc2: TextView = itemView.findViewById<TextView>(R.id.tv_expense_desc2)

        /**
         * If hasExpense is true and expense is "200", this shows "团费：200元/人". If hasExpense is
         * true but expense is empty, it falls back to "团费：无". Each description shows only when its
         * flag is set and its text is not empty.
         */
        fun bind(data: ActivityPreviewActivity.ActivityPreviewData) {
            tvTitle1.text = if (data.hasExpense && data.expense.isNotEmpty()) {
                "团费：${data.expense}元/人"
            } else {
                "团费：无"
            }
            tvDesc1.text = if (data.hasExpense && data.expenseDesc.isNotEmpty()) {
                data.expenseDesc
            } else {
                ""
            }

            // This title depends only on the flag, so an extra expense with an empty description
            // still reads "有额外花费".
            tvTitle2.text = if (data.hasExtraExpense) {
                "有额外花费"
            } else {
                "额外花费：无"
            }
            tvDesc2.text = if (data.hasExtraExpense && data.extraExpenseDesc.isNotEmpty()) {
                data.extraExpenseDesc
            } else {
                ""
            }
        }
    }

    inner class TextListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val llContainer: LinearLayout = itemView.findViewById<LinearLayout>(R.id.ll_text_list_container)

        fun bind(content: String) {
            // Old rows are cleared, and then one TextView is added for each non-blank line. For
            // example, "a\n\n b " gives two rows, "a" and "b".
            llContainer.removeAllViews()
            // This is 8dp in pixels, which is 24 at density 3.0. The same value serves as the
            // bullet gap and as the top and bottom padding.
            val bulletGapWidth = (8 * context.resources.displayMetrics.density).toInt()
            
            content.split("\n").forEach { line ->
                if (line.isNotBlank()) {
                    val tvItem = TextView(context)
                    
                    // 每行非空文本以圆点列表项显示
                    val spannableString = SpannableString(line.trim())
                    // The bullet uses the same hint color as the text set below.
                    val bulletSpan = BulletSpan(bulletGapWidth, ContextCompat.getColor(tvItem.context, R.color.common_text_hint_color))
                    // The span covers the whole trimmed line, so each line draws one bullet before
                    // its text.
                    spannableString.setSpan(bulletSpan, 0, spannableString.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    
                    tvItem.text = spannableString
                    // setTextSize with a float is in sp, so the text scales with the user's font
                    // setting.
                    tvItem.textSize = 14f
                    tvItem.setTextColor(ContextCompat.getColor(tvItem.context, R.color.common_text_hint_color))
                    tvItem.setPadding(0, bulletGapWidth, 0, bulletGapWidth)
                    
                    llContainer.addView(tvItem)
                }
            }
        }
    }

    inner class ParagraphViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvParagraph: TextView = itemView.findViewById<TextView>(R.id.tv_paragraph)

        fun bind(content: String) {
            // The paragraph is shown as one block with no line splitting and no bullets, unlike
            // TextListViewHolder.
            tvParagraph.text = content
        }
    }
}
