/*
 * Turns one AddActivityData snapshot into a flat list of rows for the page where the user sets up
 * a new activity, and binds each row to its own ViewHolder. setData rebuilds the whole list: a
 * Header row, then eleven sections (index 0 to 10), each a SectionHeader row followed by either
 * the section's content rows or one EmptyTip row, and finally a Footer row. getItemViewType,
 * onCreateViewHolder and onBindViewHolder all read the same items list, so every row kind needs a
 * matching branch in each of them. Taps are not handled here; they are passed to the
 * OnContentActionListener set by the owner, and section rows pass their section index so the owner
 * can tell which section was tapped.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader

/**
 * 发起活动页面内容适配器
 */
class AddActivityContentAdapter(private val context: Context) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Callbacks for every tap this adapter reports; each ViewHolder calls one of them through the
     * nullable listener field, so taps made before a listener is set are dropped.
     */
    interface OnContentActionListener {
        /** Header区域点击AI按钮 */
        fun onHeaderAiClicked()
        /** Header区域点击"阅读指引" */
        fun onHeaderGuideClicked()
        /** Header区域点击协议 */
        fun onHeaderAgreementClicked()
        /** 底部区域点击《发布活动代表您已确认...》 */
        fun onAgreementClicked()
        /** 点击某个分组标题的"编辑"按钮 */
        fun onSectionEditClicked(sectionIndex: Int)
        /** 点击空提示区域 */
        fun onEmptySectionClicked(sectionIndex: Int)
        /** 底部预览按钮 */
        fun onPreviewClicked()
        /** 底部发起活动按钮 */
        fun onSubmitClicked()
    }

    /**
     * Read when a click happens, not when a row is bound, so replacing the listener also takes
     * effect for rows already on screen.
     */
    private var listener: OnContentActionListener? = null
    fun setOnContentActionListener(listener: OnContentActionListener?) {
        this.listener = listener
    }

    // ===== 数据模型 =====
    /** 活动内容数据 */
    data class AddActivityData(
        val title: String,
        val intro: String,
        val coverUrl: String,
        val participantCount: String,
        val tagNames: List<String>,
        val hasExpense: Boolean,
        val expense: String,
        val expenseDesc: String,
        val hasExtraExpense: Boolean,
        val extraExpenseDesc: String,
        val hasRefundPolicy: Boolean,
        val refundPolicy: String,
        val requirements: String,
        val importantNotes: String,
        val equipmentSuggestions: String,
        val responsibilityStatement: String,
        val activityTips: String,
        val details: List<ActivityDetailItemBean>,
        val schedules: List<ActivityScheduleBean>,
        val gatheringTime: String,
        val gatheringAddress: String
    )

    /**
     * The flat row list that backs getItemCount, getItemViewType and onBindViewHolder; only
     * setData changes it.
     */
    private val items = mutableListOf<AddActivityItem>()
    /**
     * Filled by addSection while setData runs, so it always matches the current items list;
     * getSectionPosition reads it.
     */
    private val sectionPositions = mutableMapOf<Int, Int>() // sectionIndex -> headerPosition

    /**
     * One subclass per row kind; the when blocks over this sealed class must cover every subclass,
     * so a new row kind must be added to both getItemViewType and onBindViewHolder.
     */
    sealed class AddActivityItem {
        data object Header : AddActivityItem()
        data class SectionHeader(val section: AddActivitySection) : AddActivityItem()
        data class EmptyTip(val sectionIndex: Int, val text: String) : AddActivityItem()
        data class Tags(val tags: List<String>) : AddActivityItem()
        data class BasicInfo(
            val title: String,
            val intro: String,
            val coverUrl: String,
            val participantCount: String
        ) : AddActivityItem()
        data class Expense(val data: AddActivityData) : AddActivityItem()
        data class TimeLocation(val data: AddActivityData) : AddActivityItem()
        /**
         * One row per detail entry; its view type depends on the entry's type field (see
         * getItemViewType), so text, image and video entries get different holders.
         */
        data class Detail(val detail: ActivityDetailItemBean) : AddActivityItem()
        data class Schedule(val schedule: ActivityScheduleBean) : AddActivityItem()
        data class TextList(val content: String) : AddActivityItem()
        data class Paragraph(val content: String) : AddActivityItem()
        data object Footer : AddActivityItem()
    }

    /**
     * index is the number reported to the listener for edit and empty-tip taps and the key in
     * sectionPositions; title is shown as it stands.
     */
    data class AddActivitySection(
        val index: Int,
        val title: String
    )

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; Detail rows
     * use one of three ids, so there are more ids than Detail kinds.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SECTION_HEADER = 1
        private const val TYPE_EMPTY_TIP = 2
        private const val TYPE_TAGS = 3
        private const val TYPE_BASIC_INFO = 4
        private const val TYPE_EXPENSE = 5
        private const val TYPE_TIME_LOCATION = 6
        private const val TYPE_DETAIL_TEXT = 7
        private const val TYPE_DETAIL_IMAGE = 8
        private const val TYPE_DETAIL_VIDEO = 9
        private const val TYPE_SCHEDULE = 10
        private const val TYPE_TEXT_LIST = 11
        private const val TYPE_PARAGRAPH = 12
        private const val TYPE_FOOTER = 13
    }

    // ===== 设置数据 =====
    fun setData(data: AddActivityData) {
        // Both collections are cleared together so no position left over from an earlier call can
        // remain in sectionPositions.
        items.clear()
        sectionPositions.clear()

        items.add(AddActivityItem.Header)

        // 标签
        addSection(AddActivitySection(0, "标签"),
            if (data.tagNames.isEmpty()) listOf(AddActivityItem.EmptyTip(0, "选择与活动主题相关的标签"))
            else listOf(AddActivityItem.Tags(data.tagNames))
        )

        // 基本信息
        addSection(AddActivitySection(1, "基本信息"),
            if (data.title.isEmpty()) listOf(AddActivityItem.EmptyTip(1, "设置活动的标题、简介、预估人数和封面图"))
            else listOf(AddActivityItem.BasicInfo(data.title, data.intro, data.coverUrl, data.participantCount))
        )

        // 费用
        addSection(AddActivitySection(2, "费用"),
            listOf(AddActivityItem.Expense(data))
        )

        // 集合时间/地点
        addSection(AddActivitySection(3, "集合时间/地点"),
            if (data.gatheringTime.isEmpty() || data.gatheringAddress.isEmpty()) 
                listOf(AddActivityItem.EmptyTip(3, "设置活动的集合地点和时间"))
            else listOf(AddActivityItem.TimeLocation(data))
        )

        // 图文详情
        addSection(AddActivitySection(4, "图文详情"),
            if (data.details.isEmpty()) listOf(AddActivityItem.EmptyTip(4, "使用丰富的图文详细介绍你的活动内容，吸引更多用户参与"))
            else data.details.map { AddActivityItem.Detail(it) }
        )

        // 行程安排
        addSection(AddActivitySection(5, "行程安排"),
            if (data.schedules.isEmpty()) listOf(AddActivityItem.EmptyTip(5, "设置团队的行程安排，按天或按时间段"))
            else data.schedules.map { AddActivityItem.Schedule(it) }
        )

        // 参团要求
        addSection(AddActivitySection(6, "参团要求【选填】"),
            if (data.requirements.isEmpty()) listOf(AddActivityItem.EmptyTip(6, "设置参团条件"))
            else listOf(AddActivityItem.TextList(data.requirements))
        )

        // 注意事项
        addSection(AddActivitySection(7, "注意事项【选填】"),
            if (data.importantNotes.isEmpty()) listOf(AddActivityItem.EmptyTip(7, "设置重要注意事项"))
            else listOf(AddActivityItem.TextList(data.importantNotes))
        )

        // 装备建议
        addSection(AddActivitySection(8, "装备建议【选填】"),
            if (data.equipmentSuggestions.isEmpty()) listOf(AddActivityItem.EmptyTip(8, "输入建议携带的装备"))
            else listOf(AddActivityItem.TextList(data.equipmentSuggestions))
        )

        // 责任声明
        addSection(AddActivitySection(9, "责任声明【选填】"),
            if (data.responsibilityStatement.isEmpty()) listOf(AddActivityItem.EmptyTip(9, "输入建议责任声明"))
            else listOf(AddActivityItem.Paragraph(data.responsibilityStatement))
        )

        // 活动提示
        addSection(AddActivitySection(10, "活动提示【选填】"),
            if (data.activityTips.isEmpty()) listOf(AddActivityItem.EmptyTip(10, "输入活动提示"))
            else listOf(AddActivityItem.Paragraph(data.activityTips))
        )

        // notifyDataSetChanged rebinds every row, because the row count and the position of each
        // section can change between calls.
        items.add(AddActivityItem.Footer)
        notifyDataSetChanged()
    }

    /**
     * Records the position the section header is about to take (the list size before the add),
     * then appends the header and its rows. Example: when every section holds one row, section k
     * gets position 1 + 2k, so section 3 is at 7; a section with several detail or schedule rows
     * moves every later section further down.
     */
    private fun addSection(section: AddActivitySection, sectionItems: List<AddActivityItem>) {
        sectionPositions[section.index] = items.size
        items.add(AddActivityItem.SectionHeader(section))
        items.addAll(sectionItems)
    }

    /** 获取指定分组标题的Item位置 */
    fun getSectionPosition(sectionIndex: Int): Int? = sectionPositions[sectionIndex]

    // ===== ViewType =====

    override fun getItemViewType(position: Int): Int {
        // Type ids are chosen per row at this position, so the same Detail class can map to three
        // different holders.
        return when (items[position]) {
            is AddActivityItem.Header -> TYPE_HEADER
            is AddActivityItem.SectionHeader -> TYPE_SECTION_HEADER
            is AddActivityItem.EmptyTip -> TYPE_EMPTY_TIP
            is AddActivityItem.Tags -> TYPE_TAGS
            is AddActivityItem.BasicInfo -> TYPE_BASIC_INFO
            is AddActivityItem.Expense -> TYPE_EXPENSE
            is AddActivityItem.TimeLocation -> TYPE_TIME_LOCATION
            is AddActivityItem.Detail -> {
                // The smart cast from the when subject does not apply here, so the item is read
                // and cast again.
                val detail = (items[position] as AddActivityItem.Detail).detail
                // Detail type 1 picks the image layout and 2 the video layout; any other value,
                // null included, falls back to the text layout.
                when (detail.type) {
                    1 -> TYPE_DETAIL_IMAGE
                    2 -> TYPE_DETAIL_VIDEO
                    else -> TYPE_DETAIL_TEXT
                }
            }
            is AddActivityItem.Schedule -> TYPE_SCHEDULE
            is AddActivityItem.TextList -> TYPE_TEXT_LIST
            is AddActivityItem.Paragraph -> TYPE_PARAGRAPH
            is AddActivityItem.Footer -> TYPE_FOOTER
        }
    }

    /**
     * Builds the holder for a type id from getItemViewType; ids not listed fall back to an
     * empty-tip holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> HeaderViewHolder(
                inflater.inflate(R.layout.item_add_activity_header, parent, false))
            TYPE_SECTION_HEADER -> SectionHeaderViewHolder(
                inflater.inflate(R.layout.item_add_activity_section_header, parent, false))
            TYPE_EMPTY_TIP -> EmptyTipViewHolder(
                inflater.inflate(R.layout.item_add_activity_empty_tip, parent, false))
            TYPE_TAGS -> TagsViewHolder(
                inflater.inflate(R.layout.item_add_activity_tags, parent, false))
            TYPE_BASIC_INFO -> BasicInfoViewHolder(
                inflater.inflate(R.layout.item_add_activity_basic_info, parent, false))
            TYPE_EXPENSE -> ExpenseViewHolder(
                inflater.inflate(R.layout.item_add_activity_expense, parent, false))
            TYPE_TIME_LOCATION -> TimeLocationViewHolder(
                inflater.inflate(R.layout.item_activity_time_location, parent, false))
            TYPE_DETAIL_TEXT -> DetailTextViewHolder(
                inflater.inflate(R.layout.item_activity_detail_text, parent, false))
            TYPE_DETAIL_IMAGE -> DetailImageViewHolder(
                inflater.inflate(R.layout.item_activity_detail_image, parent, false))
            TYPE_DETAIL_VIDEO -> DetailVideoViewHolder(
                inflater.inflate(R.layout.item_activity_detail_video, parent, false))
            TYPE_SCHEDULE -> ScheduleViewHolder(
                inflater.inflate(R.layout.item_activity_schedule, parent, false))
            TYPE_TEXT_LIST -> TextListViewHolder(
                inflater.inflate(R.layout.item_activity_text_list, parent, false))
            TYPE_PARAGRAPH -> ParagraphViewHolder(
                inflater.inflate(R.layout.item_add_activity_paragraph, parent, false))
            TYPE_FOOTER -> FooterViewHolder(
                inflater.inflate(R.layout.item_add_activity_footer, parent, false))
            else -> EmptyTipViewHolder(
                inflater.inflate(R.layout.item_add_activity_empty_tip, parent, false))
        }
    }

    /**
     * Each cast assumes the holder came from onCreateViewHolder for the type id of this same row;
     * a mismatch would throw ClassCastException.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is AddActivityItem.Header -> (holder as HeaderViewHolder).bind()
            is AddActivityItem.SectionHeader -> (holder as SectionHeaderViewHolder).bind(item.section)
            is AddActivityItem.EmptyTip -> (holder as EmptyTipViewHolder).bind(item)
            is AddActivityItem.Tags -> (holder as TagsViewHolder).bind(item)
            is AddActivityItem.BasicInfo -> (holder as BasicInfoViewHolder).bind(item)
            is AddActivityItem.Expense -> (holder as ExpenseViewHolder).bind(item.data)
            is AddActivityItem.TimeLocation -> (holder as TimeLocationViewHolder).bind(item.data)
            is AddActivityItem.Detail -> {
                // No else branch: if the holder is none of the three detail holders, the row is
                // left unbound rather than throwing.
                when (holder) {
                    is DetailTextViewHolder -> holder.bind(item.detail)
                    is DetailImageViewHolder -> holder.bind(item.detail)
                    is DetailVideoViewHolder -> holder.bind(item.detail)
                }
            }
            is AddActivityItem.Schedule -> (holder as ScheduleViewHolder).bind(item.schedule)
            is AddActivityItem.TextList -> (holder as TextListViewHolder).bind(item)
            is AddActivityItem.Paragraph -> (holder as ParagraphViewHolder).bind(item)
            is AddActivityItem.Footer -> (holder as FooterViewHolder).bind()
        }
    }

    override fun getItemCount() = items.size

    // ===== ViewHolders =====

    /** Header区域 - 引导文字 + AI按钮 + Lottie动画 */
    inner class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Views are looked up once per holder and reused for every bind.
         */
        private val lottieView: LottieAnimationView = itemView.findViewById(R.id.lottie_ai)
        private val btnAi: Button = itemView.findViewById(R.id.btn_ai_try)
        private val tvGuide: TextView = itemView.findViewById(R.id.tv_read_guide)
        private val tvAgreement: TextView = itemView.findViewById(R.id.tv_read_agreement)

        /**
         * Sets the animation and restarts playback on every bind, so a recycled header starts the
         * loop again.
         */
        fun bind() {
            // Lottie 动画
            lottieView.setAnimation(R.raw.greenbubble)
            // INFINITE makes the bubble animation loop until the view is detached or stopped.
            lottieView.repeatCount = LottieDrawable.INFINITE
            lottieView.playAnimation()

            // 三个操作交给监听器处理
            btnAi.setOnClickListener { listener?.onHeaderAiClicked() }
            // Guide and agreement taps are reported separately, so the owner can open different
            // pages for them.
            tvGuide.setOnClickListener { listener?.onHeaderGuideClicked() }

            // This header agreement link is a different callback from the footer's
            // onAgreementClicked.
            tvAgreement.setOnClickListener { listener?.onHeaderAgreementClicked() }
        }
    }

    /** 分组标题 - 标题文字 + 编辑按钮 */
    inner class SectionHeaderViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Title and edit views are reused across sections as holders recycle; bind sets both every
         * time.
         */
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_section_title)
        private val tvEdit: TextView = itemView.findViewById(R.id.tv_section_edit)
        private val divider: View = itemView.findViewById(R.id.v_header_divider)

        fun bind(section: AddActivitySection) {
            tvTitle.text = section.title
            // 第一个标签分组不显示分割线，其余分组显示
            divider.visibility = if (section.index == 0) View.GONE else View.VISIBLE
            // Captures this section's index, so a recycled holder reports the section it is bound
            // to now.
            tvEdit.setOnClickListener {
                listener?.onSectionEditClicked(section.index)
            }
        }
    }

    /** 空提示区域 - 点击提示 */
    inner class EmptyTipViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * One holder type serves all eleven sections; the section index comes from the bound item.
         */
        private val tvTip: TextView = itemView.findViewById(R.id.tv_empty_tip)

        fun bind(item: AddActivityItem.EmptyTip) {
            tvTip.text = item.text
            // The whole row is the tap target, not just the text.
            itemView.setOnClickListener {
                listener?.onEmptySectionClicked(item.sectionIndex)
            }
        }
    }

    /** 标签FlexboxLayout */
    inner class TagsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Tags are added as child views instead of nested RecyclerView rows, so the flexbox wraps
         * them across lines.
         */
        private val flexLayout: FlexboxLayout = itemView.findViewById(R.id.fl_tag_container)

        fun bind(item: AddActivityItem.Tags) {
            // Clears views left by an earlier bind; without this, a recycled holder would add tags
            // on top of the old ones.
            flexLayout.removeAllViews()
            val inflater = LayoutInflater.from(itemView.context)
            for (tagName in item.tags) {
                // Inflated with attachToRoot false so the flexbox layout params apply, then added
                // by hand.
                val tagView = inflater.inflate(R.layout.item_add_activity_tag, flexLayout, false)
                val tv = tagView.findViewById<TextView>(R.id.tv_tag_name)
                tv.text = tagName
                flexLayout.addView(tagView)
            }
        }
    }

    /** 基本信息 - 含封面图、标题、人数、简介 */
    inner class BasicInfoViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * setData creates this row only when the title is non-empty; cover, count and intro can
         * still be empty.
         */
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_basic_cover)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_basic_title)
        private val tvCount: TextView = itemView.findViewById(R.id.tv_basic_count)
        private val tvIntro: TextView = itemView.findViewById(R.id.tv_basic_intro)

        fun bind(item: AddActivityItem.BasicInfo) {
            // An empty cover URL shows the default drawable; a non-empty one shows the same
            // drawable until Glide finishes loading.
            if (item.coverUrl.isNotEmpty()) {
                GlideApp.with(context).load(item.coverUrl).placeholder(R.drawable.ic_activity_bg).into(ivCover)
            } else {
                ivCover.setImageResource(R.drawable.ic_activity_bg)
            }
            tvTitle.text = item.title
            // The count is put into a fixed label as it stands; an empty count still shows the
            // label and the unit.
            tvCount.text = "预估人数：${item.participantCount}人"
            tvIntro.text = "介       绍：${item.intro}"
        }
    }

    /** 费用 - 文字描述+标题样式 */
    inner class ExpenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Two title and description pairs: the first for the main fee, the second for extra costs.
         */
        private val tvTitle1: TextView = itemView.findViewById(R.id.tv_expense_title1)
        private val tvDesc1: TextView = itemView.findViewById(R.id.tv_expense_desc1)
        private val tvTitle2: TextView = itemView.findViewById(R.id.tv_expense_title2)
        private val tvDesc2: TextView = itemView.findViewById(R.id.tv_expense_desc2)

        fun bind(data: AddActivityData) {
            // Example: hasExpense true and expense "100" show the fee label with 100 and the
            // per-person unit; hasExpense false, or an empty expense, shows the no-fee text.
            tvTitle1.text = if (data.hasExpense && data.expense.isNotEmpty()) "团费：${data.expense}元/人" else "团费：无"
            // The description is cleared unless there is a fee, so a recycled holder never keeps
            // old text.
            tvDesc1.text = if (data.hasExpense && data.expenseDesc.isNotEmpty()) data.expenseDesc else ""

            // Depends on the flag alone, so the extra-cost title can show even when its
            // description is empty.
            tvTitle2.text = if (data.hasExtraExpense) "有额外花费" else "额外花费：无"
            tvDesc2.text = if (data.hasExtraExpense && data.extraExpenseDesc.isNotEmpty()) data.extraExpenseDesc else ""
        }
    }

    /** 集合时间/地点 - 为空时显示待定 */
    inner class TimeLocationViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Bound to the whole AddActivityData, of which only the two gathering fields are read.
         */
        private val tvTime: TextView = itemView.findViewById(R.id.tv_gathering_time)
        private val tvLocation: TextView = itemView.findViewById(R.id.tv_gathering_location)
        fun bind(data: AddActivityData) {
            // An empty value is shown as the to-be-decided text instead of a blank line.
            tvTime.text = data.gatheringTime.ifEmpty { "待定" }
            tvLocation.text = data.gatheringAddress.ifEmpty { "待定" }
        }
    }

    /** 图文详情-文字 */
    inner class DetailTextViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable because findViewById returns null when the inflated layout has no view with
         * this id; every use goes through a safe call.
         */
        private val tvTitle: TextView? = itemView.findViewById(R.id.tv_detail_title)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_detail_content)
        fun bind(detail: ActivityDetailItemBean) {
            // Visibility is set in both branches so a recycled holder does not keep the last
            // item's state.
            if (detail.title.isNullOrEmpty()) {
                tvTitle?.visibility = View.GONE
            } else {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = detail.title
            }
            tvContent.text = detail.content
        }
    }

    /** 图文详情-图片 */
    inner class DetailImageViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * The caption view is nullable for the same reason as the text holder's title.
         */
        private val ivImage: ImageView = itemView.findViewById(R.id.iv_detail_image)
        private val tvCaption: TextView? = itemView.findViewById(R.id.tv_detail_caption)
        fun bind(detail: ActivityDetailItemBean) {
            // image_url is used first, and image only when image_url is null; an empty image_url
            // is not replaced by image.
            val imgUrl = detail.image_url ?: detail.image
            if (!imgUrl.isNullOrEmpty()) {
                // Tapping opens a full-screen viewer that starts from this ImageView and loads the
                // same URL through Glide.
                GlideApp.with(context).load(imgUrl).into(ivImage)
                ivImage.setOnClickListener {
                    XPopup.Builder(context).asImageViewer(ivImage, imgUrl, SmartGlideImageLoader()).show()
                }
            } else {
                // Clearing the Glide request and the drawable stops a recycled holder from
                // showing, or later receiving, the previous item's image.
                GlideApp.with(context).clear(ivImage)
                ivImage.setImageDrawable(null)
                // Removes the tap handler so an image-less row does not open a viewer for an
                // earlier URL.
                ivImage.setOnClickListener(null)
            }
            if (detail.caption.isNullOrEmpty()) {
                tvCaption?.visibility = View.GONE
            } else {
                tvCaption?.visibility = View.VISIBLE
                tvCaption?.text = detail.caption
            }
        }
    }

    /** 图文详情-视频 */
    inner class DetailVideoViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        /**
         * Shows only a cover image; the video itself plays in VideoPlayerActivity when the row is
         * tapped.
         */
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_video_cover)
        private val tvCaption: TextView? = itemView.findViewById(R.id.tv_video_caption)
        fun bind(detail: ActivityDetailItemBean) {
            // 视频封面
            val coverUrl = detail.cover_url ?: detail.video_cover
            // Each URL uses its first field and falls back to the second only when the first is
            // null, as the image holder does.
            val videoUrl = detail.video_url ?: detail.video
            // An empty cover clears any pending Glide load and old drawable, as in the image
            // holder.
            if (!coverUrl.isNullOrEmpty()) {
                GlideApp.with(context).load(coverUrl).into(ivCover)
            } else {
                GlideApp.with(context).clear(ivCover)
                ivCover.setImageDrawable(null)
            }
            // The handler is set on every bind but does nothing when the video URL is null or
            // empty.
            itemView.setOnClickListener {
                // 点击条目启动全屏播放
                videoUrl?.let { url ->
                    if (url.isNotEmpty()) {
                        // The caption is passed as the player's title, with a fixed fallback text
                        // when the caption is null; an empty caption is passed as it is.
                        VideoPlayerActivity.start(context, url, false,
                            detail.caption ?: "活动视频")
                    }
                }
            }
            // The caption row is hidden for null and empty captions alike.
            if (detail.caption.isNullOrEmpty()) {
                tvCaption?.visibility = View.GONE
            } else {
                tvCaption?.visibility = View.VISIBLE
                tvCaption?.text = detail.caption
            }
        }
    }

    /** 行程安排Item */
    inner class ScheduleViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Null schedule fields are shown as empty text so old values from a recycled holder are
         * overwritten.
         */
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_schedule_title)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_schedule_content)
        fun bind(schedule: ActivityScheduleBean) {
            tvTitle.text = schedule.title ?: ""
            tvContent.text = schedule.content ?: ""
        }
    }

    /** 文字列表（参团要求/注意事项/装备建议） → 按换行分割成行 */
    inner class TextListViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Each non-empty line gets its own TextView in this container, built in code instead of
         * from a layout.
         */
        private val llContainer: LinearLayout = itemView.findViewById(R.id.ll_text_list_container)
        fun bind(item: AddActivityItem.TextList) {
            // Clears rows from an earlier bind before adding new ones, as the tags holder does.
            llContainer.removeAllViews()
            // 按照\n分割文本
            val lines: List<String> = item.content.split("\n")
            for (line in lines) {
                // 空行忽略
                if (line.isNotEmpty()) {
                    // 创建 TextView
                    val textView: TextView = TextView(context)

                    // A bullet and a space are put before each line.
                    textView.text = "• $line"
                    // This setter takes scaled pixels, so the size follows the user's font scale.
                    textView.textSize = 14f
                    // The colour is read from the new view's context, the one it was created with.
                    textView.setTextColor(ContextCompat.getColor(textView.context, R.color.common_text_hint_color))
                    // setPadding takes raw pixels, so these 8 units of top and bottom space look
                    // smaller on denser screens.
                    textView.setPadding(0, 8, 0, 8)

                    // 添加到容器
                    llContainer.addView(textView)
                }
            }
        }
    }

    /** 文字段落（责任声明/活动提示） */
    inner class ParagraphViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Shows the whole text as one block, keeping its line breaks, unlike TextListViewHolder
         * which splits lines into bullets.
         */
        private val tvParagraph: TextView = itemView.findViewById(R.id.tv_paragraph)
        fun bind(item: AddActivityItem.Paragraph) {
            tvParagraph.text = item.content
        }
    }

    /** 底部区域 - 两个按钮 + 协议说明 */
    inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Preview, submit and the agreement text are all reported to the listener; nothing is
         * checked or sent here.
         */
        private val btnPreview: Button = itemView.findViewById(R.id.btn_preview)
        private val btnSubmit: Button = itemView.findViewById(R.id.btn_submit)
        private val tvAgreement: TextView = itemView.findViewById(R.id.tv_agreement)

        fun bind() {
            btnPreview.setOnClickListener { listener?.onPreviewClicked() }
            btnSubmit.setOnClickListener { listener?.onSubmitClicked() }

            // 设置协议链接样式
            val text = "发布活动代表您已确认星河同游活动组织者知情同意书。"
            // A SpannableString keeps the text fixed while letting parts of it carry style spans.
            val spannable = SpannableString(text)
            // indexOf finds where the agreement title starts in the sentence; with the text here
            // it starts at index 10 and is 14 characters long, so both spans cover indices 10 up
            // to 24.
            val linkStart = text.indexOf("星河同游活动组织者知情同意书")
            // The check only skips the styling if the title text is missing from the sentence; the
            // sentence is still shown.
            if (linkStart >= 0) {
                // The end index is exclusive, as setSpan expects.
                val linkEnd = linkStart + "星河同游活动组织者知情同意书".length
                // 添加下划线
                spannable.setSpan(
                    UnderlineSpan(), linkStart, linkEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
                // 添加主题色
                spannable.setSpan(
                    ForegroundColorSpan(
                        ContextCompat.getColor(
                            context,
                            R.color.common_accent_color
                        )
                    ), linkStart, linkEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
            // The spans only style the text; they are not click spans.
            tvAgreement.text = spannable
            // The whole TextView is the tap target, so a tap anywhere on the sentence, not just
            // the underlined part, calls onAgreementClicked.
            tvAgreement.setOnClickListener { listener?.onAgreementClicked() }
        }
    }
}
