/*
 * Builds one flat, mixed list of objects from an activity detail, a member list or a
 * caller-supplied list, and shows it in a RecyclerView as cards of different layouts. Each of the
 * three setters replaces the whole list and then asks for a full redraw. getItemViewType maps each
 * object's class to a view type, and for detail items it also uses their numeric type field.
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the object back to
 * fill that holder. Section headers are separate items placed directly before the content they
 * title, and the image, video and member cards open a viewer, a player or a profile screen on tap.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.ActivityDetailBean
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityMemberBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.post.VideoPlayerActivity
import com.lxj.xpopup.XPopup
import com.lxj.xpopup.util.SmartGlideImageLoader

/**
 * 活动详情列表适配器
 * 支持：图片/视频卡片、段落标题、成员列表、费用信息、集合时间地点、行程安排
 */
class ActivityDetailContentAdapter(private val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder; they only
     * need to be distinct, and a new one needs a branch in both methods plus a cast in
     * onBindViewHolder.
     */
    companion object {
        private const val TYPE_DETAIL_TEXT = 1
        private const val TYPE_DETAIL_IMAGE = 2
        private const val TYPE_DETAIL_VIDEO = 3
        private const val TYPE_EXPENSE = 4
        private const val TYPE_TIME_LOCATION = 5
        private const val TYPE_SCHEDULE = 6
        private const val TYPE_TEXT_LIST = 7
        private const val TYPE_MEMBER = 100
        private const val TYPE_SECTION_HEADER = 0
    }

    // 段落标题项
    data class SectionHeader(val title: String)

    // 文本列表项（用于参团要求、注意事项等）
    data class TextListItem(val type: String, val content: String)

    // 费用项
    data class ExpenseItem(val activity: ActivityDetailBean)

    // 集合时间地点项
    data class TimeLocationItem(val activity: ActivityDetailBean)

    /**
     * Holds objects of unrelated classes, and the class of each entry decides how it is drawn.
     * Every setter clears it first, so the adapter shows one source at a time.
     */
    private val items = mutableListOf<Any>()
    private var activityBean: ActivityDetailBean? = null

    /**
     * Rebuilds the list in a fixed order: detail entries, then fee, gathering time and place,
     * schedule and the five text sections, each only when its source is present. For example, two
     * detail entries, has_expense true, no gathering data and three schedules give 2 + 2 + 0 + 4 =
     * 8 items before the text sections.
     */
    fun setActivityDetail(activity: ActivityDetailBean) {
        activityBean = activity
        // Clearing first means calling this again with new data replaces rows instead of appending
        // duplicates.
        items.clear()

        // 1. 活动详情列表（图片/视频/文字）- 优先展示
        activity.details?.forEach { detail ->
            items.add(detail)
        }

        // 2. 费用（有费用 / 额外费用 / 退款政策时展示，不依赖 expense）
        if (activity.has_expense == true || activity.has_extra_expense == true || activity.has_refund_policy == true) {
            // Header and content are two separate positions, so the fee card is the item right
            // after this header.
            items.add(SectionHeader("费用"))
            items.add(ExpenseItem(activity))
        }

        // 3. 集合时间和地点（gathering_time / gathering_place_address 有任一即展示）
        if (!activity.gathering_time.isNullOrEmpty() || !activity.gathering_place_address.isNullOrEmpty()) {
            items.add(SectionHeader("集合时间/地点"))
            items.add(TimeLocationItem(activity))
        }

        // 4. 行程安排
        if (!activity.schedules.isNullOrEmpty()) {
            items.add(SectionHeader("行程安排"))
            // Each schedule becomes its own row under a single header, unlike the text sections,
            // which put a whole string into one item.
            activity.schedules?.forEach { schedule ->
                items.add(schedule)
            }
        }

        // 5. 参团要求
        if (!activity.requirements.isNullOrEmpty()) {
            items.add(SectionHeader("参团要求"))
            // The non-null assertion holds because isNullOrEmpty just returned false. The first
            // argument is stored as a tag; TextListViewHolder reads only content.
            items.add(TextListItem("requirements", activity.requirements!!))
        }

        // 6. 注意事项
        if (!activity.important_notes.isNullOrEmpty()) {
            items.add(SectionHeader("注意事项"))
            items.add(TextListItem("important_notes", activity.important_notes!!))
        }

        // 7. 装备建议
        if (!activity.equipment_suggestions.isNullOrEmpty()) {
            items.add(SectionHeader("装备建议"))
            items.add(TextListItem("equipment", activity.equipment_suggestions!!))
        }

        // 8. 责任声明
        if (!activity.responsibility_statement.isNullOrEmpty()) {
            items.add(SectionHeader("责任声明"))
            items.add(TextListItem("responsibility", activity.responsibility_statement!!))
        }

        // 9. 活动提示
        if (!activity.activity_tips.isNullOrEmpty()) {
            items.add(SectionHeader("活动提示"))
            items.add(TextListItem("tips", activity.activity_tips!!))
        }

        // The whole list changed, so a full refresh is used instead of per-item notifications, and
        // every visible row is rebound.
        notifyDataSetChanged()
    }

    /**
     * Replaces all activity sections with members only, so one adapter instance shows either
     * details or members. An empty list leaves the adapter empty.
     */
    fun setMembers(members: List<ActivityMemberBean>) {
        items.clear()
        items.addAll(members)
        notifyDataSetChanged()
    }

    /**
     * Takes any mix of objects; classes not matched in getItemViewType are given the detail text
     * type.
     */
    fun setData(data: List<Any>) {
        items.clear()
        items.addAll(data)
        notifyDataSetChanged()
    }

    /**
     * Branches test the item's class in order. An ActivityDetailItemBean with type 1 becomes an
     * image row and 2 a video row, while 0 or any other value, such as 5, becomes a text row.
     */
    override fun getItemViewType(position: Int): Int {
        return when (val item = items[position]) {
            is SectionHeader -> TYPE_SECTION_HEADER
            is ActivityDetailItemBean -> {
                // 根据 type 字段判断：0 文字，1 图片，2 视频
                when (item.type) {
                    0 -> TYPE_DETAIL_TEXT
                    1 -> TYPE_DETAIL_IMAGE
                    2 -> TYPE_DETAIL_VIDEO
                    else -> TYPE_DETAIL_TEXT
                }
            }
            is ExpenseItem -> TYPE_EXPENSE
            is TimeLocationItem -> TYPE_TIME_LOCATION
            is ActivityScheduleBean -> TYPE_SCHEDULE
            is TextListItem -> TYPE_TEXT_LIST
            is ActivityMemberBean -> TYPE_MEMBER
            else -> TYPE_DETAIL_TEXT
        }
    }

    /**
     * RecyclerView reuses holders only among positions of the same view type, so each holder is
     * rebound only with items that mapped to its type.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_SECTION_HEADER -> {
                // Inflating with the parent but attachToRoot false applies the layout's own size
                // params, while RecyclerView does the attaching.
                val view = inflater.inflate(R.layout.item_activity_section_header, parent, false)
                SectionHeaderViewHolder(view)
            }
            TYPE_DETAIL_TEXT -> {
                val view = inflater.inflate(R.layout.item_activity_detail_text, parent, false)
                DetailTextViewHolder(view)
            }
            TYPE_DETAIL_IMAGE -> {
                val view = inflater.inflate(R.layout.item_activity_detail_image, parent, false)
                DetailImageViewHolder(view)
            }
            TYPE_DETAIL_VIDEO -> {
                val view = inflater.inflate(R.layout.item_activity_detail_video, parent, false)
                DetailVideoViewHolder(view)
            }
            TYPE_EXPENSE -> {
                val view = inflater.inflate(R.layout.item_activity_expense, parent, false)
                ExpenseViewHolder(view)
            }
            TYPE_TIME_LOCATION -> {
                val view = inflater.inflate(R.layout.item_activity_time_location, parent, false)
                TimeLocationViewHolder(view)
            }
            TYPE_SCHEDULE -> {
                val view = inflater.inflate(R.layout.item_activity_schedule, parent, false)
                ScheduleViewHolder(view)
            }
            TYPE_TEXT_LIST -> {
                val view = inflater.inflate(R.layout.item_activity_text_list, parent, false)
                TextListViewHolder(view)
            }
            TYPE_MEMBER -> {
                val view = inflater.inflate(R.layout.item_activity_member, parent, false)
                MemberViewHolder(view)
            }
            else -> {
                // Unknown view types fall back to the text layout, matching the fallback in
                // getItemViewType.
                val view = inflater.inflate(R.layout.item_activity_detail_text, parent, false)
                DetailTextViewHolder(view)
            }
        }
    }

    /**
     * Dispatches on the holder's class, not on the view type. The expense and gathering holders
     * get the wrapped ActivityDetailBean rather than the wrapper object.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        when (holder) {
            is SectionHeaderViewHolder -> holder.bind(item as SectionHeader)
            is DetailTextViewHolder -> holder.bind(item as ActivityDetailItemBean)
            is DetailImageViewHolder -> holder.bind(item as ActivityDetailItemBean)
            is DetailVideoViewHolder -> holder.bind(item as ActivityDetailItemBean)
            is ExpenseViewHolder -> holder.bind((item as ExpenseItem).activity)
            is TimeLocationViewHolder -> holder.bind((item as TimeLocationItem).activity)
            is ScheduleViewHolder -> holder.bind(item as ActivityScheduleBean)
            is TextListViewHolder -> holder.bind(item as TextListItem)
            is MemberViewHolder -> holder.bind(item as ActivityMemberBean)
        }
    }

    override fun getItemCount(): Int = items.size

    // 段落标题ViewHolder
    inner class SectionHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_section_title)

        fun bind(header: SectionHeader) {
            tvTitle.text = header.title
        }
    }

    // 详情文本ViewHolder
    inner class DetailTextViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Nullable and used with ?., so the layout may leave this view out, and then no title is
         * shown.
         */
        private val tvTitle: TextView? = itemView.findViewById(R.id.tv_detail_title)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_detail_content)

        fun bind(detail: ActivityDetailItemBean) {
            // Visibility is set in both branches because a recycled holder may still show the
            // previous row's title.
            if (!detail.title.isNullOrEmpty()) {
                tvTitle?.visibility = View.VISIBLE
                tvTitle?.text = detail.title
            } else {
                tvTitle?.visibility = View.GONE
            }
            tvContent.text = detail.content
        }
    }

    // 详情图片ViewHolder
    inner class DetailImageViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivImage: ImageView = itemView.findViewById(R.id.iv_detail_image)
        private val tvCaption: TextView? = itemView.findViewById(R.id.tv_detail_caption)
        /**
         * Read once from the inflated layout before any bind changes the height, so each bind can
         * reset to it.
         */
        private val defaultImageHeight: Int = ivImage.layoutParams.height

        fun bind(detail: ActivityDetailItemBean) {
            // image takes precedence over image_url. When both are null, the view is cleared and
            // its click listener removed.
            ivImage.layoutParams = ivImage.layoutParams.apply { height = defaultImageHeight }
            // The reset on the line above undoes a height computed for an earlier item, so an
            // entry without dimensions gets the layout height instead of a stale one.
            val imageUrl = detail.image ?: detail.image_url
            if (imageUrl != null) {
                System.out.println("活动详情-图片地址: $imageUrl")

                val displayWidth = detail.image_width
                val displayHeight = detail.image_height

                // Resizing needs both dimensions and a positive width, which also keeps the
                // division below away from zero; otherwise the layout height stays.
                if (displayWidth != null && displayHeight != null && displayWidth > 0) {
                    // 固定显示宽度为屏幕宽度 - 32dp (padding)
                    val density = context.resources.displayMetrics.density
                    // On a screen 1080 pixels wide at density 3 this is 1080 - 96 = 984 pixels.
                    val fixedDisplayWidth = context.resources.displayMetrics.widthPixels - (32 * density).toInt()

                    // 计算显示高度：使用固定宽度 + 原始尺寸比例
                    val calculatedDisplayHeight = (fixedDisplayWidth.toFloat() / displayWidth.toFloat() * displayHeight).toInt()

                    // 更新ImageView的高度
                    val layoutParams = ivImage.layoutParams
                    // Keeps the source aspect ratio: a 1200 x 800 image shown 984 wide gets 984 /
                    // 1200 * 800 = 656 pixels, truncated by toInt.
                    layoutParams.height = calculatedDisplayHeight
                    // Assigning layoutParams again makes the view request a new layout; changing
                    // only the field would not.
                    ivImage.layoutParams = layoutParams

                    // 调试日志
                    System.out.println("活动详情-图片尺寸: 原始(${displayWidth} x ${displayHeight}), 显示(${fixedDisplayWidth} x ${calculatedDisplayHeight})")
                }

                // Loading into the same ImageView replaces any earlier request for it, so a
                // recycled holder does not later receive the previous row's image.
                GlideApp.with(context)
                    .load(imageUrl)
                    .into(ivImage)

                // 点击预览 - 使用 XPopup
                ivImage.setOnClickListener {
                    // The listener captures this bind's imageUrl and is replaced on every bind;
                    // ivImage is handed to the viewer as its source view.
                    XPopup.Builder(context)
                        .asImageViewer(ivImage, imageUrl, SmartGlideImageLoader())
                        .show()
                }
            } else {
                // Clearing cancels any pending load and empties the view, so no picture from an
                // earlier row stays visible, and the old tap action is removed.
                GlideApp.with(context).clear(ivImage)
                ivImage.setOnClickListener(null)
            }
            // Same show or hide pattern as the title, so a recycled holder never keeps an old
            // caption.
            if (!detail.caption.isNullOrEmpty()) {
                tvCaption?.visibility = View.VISIBLE
                tvCaption?.text = detail.caption
            } else {
                tvCaption?.visibility = View.GONE
            }
        }
    }

    // 详情视频ViewHolder
    inner class DetailVideoViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_video_cover)
        private val ivPlay: ImageView = itemView.findViewById(R.id.iv_play)
        private val tvCaption: TextView? = itemView.findViewById(R.id.tv_video_caption)

        fun bind(detail: ActivityDetailItemBean) {
            // video_cover takes precedence over cover_url; with neither, the cover is cleared so a
            // recycled holder shows no stale picture.
            val coverUrl = detail.video_cover ?: detail.cover_url
            if (coverUrl != null) {
                GlideApp.with(context).load(coverUrl).into(ivCover)
            } else {
                GlideApp.with(context).clear(ivCover)
            }
            // 视频播放功能 - 使用 VideoPlayerActivity
            itemView.setOnClickListener {
                // The URL is resolved at tap time from the detail captured by this bind, and with
                // neither video nor video_url the tap does nothing. Only a null caption becomes
                // 活动视频; an empty caption is passed as it is.
                val videoUrl = detail.video ?: detail.video_url
                if (videoUrl != null) {
                    VideoPlayerActivity.start(context, videoUrl, false, detail.caption ?: "活动视频")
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

    // 费用信息ViewHolder
    inner class ExpenseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvExpense: TextView = itemView.findViewById(R.id.tv_expense_amount)
        private val llExpenseDesc: LinearLayout? = itemView.findViewById(R.id.ll_expense_desc)
        private val tvExpenseDesc: TextView? = itemView.findViewById(R.id.tv_expense_desc)
        private val llExtraExpense: LinearLayout? = itemView.findViewById(R.id.ll_extra_expense)
        private val tvExtraExpenseDesc: TextView? = itemView.findViewById(R.id.tv_extra_expense_desc)
        private val llRefundPolicy: LinearLayout? = itemView.findViewById(R.id.ll_refund_policy)
        private val tvRefundPolicy: TextView? = itemView.findViewById(R.id.tv_refund_policy)

        /**
         * The card exists whenever any of the three flags is true, so a flag can be true while its
         * text is missing; such rows are hidden instead of shown empty.
         */
        fun bind(activity: ActivityDetailBean) {
            // 费用：有金额显示 "xxx元/人"，否则 "免费"
            if (activity.has_expense == true && !activity.expense.isNullOrEmpty()) {
                // The amount is shown as given, so 199 becomes 199元/人. has_expense false or an
                // empty amount shows 免费, even when the card exists only because of the extra
                // expense or refund flags.
                tvExpense.text = "${activity.expense}元/人"
            } else {
                tvExpense.text = "免费"
            }

            // 费用说明
            if (!activity.expense_desc.isNullOrEmpty()) {
                // This row depends only on its own text, not on has_expense.
                llExpenseDesc?.visibility = View.VISIBLE
                tvExpenseDesc?.text = activity.expense_desc
            } else {
                llExpenseDesc?.visibility = View.GONE
            }

            // 额外费用
            if (activity.has_extra_expense == true && !activity.extra_expense_desc.isNullOrEmpty()) {
                llExtraExpense?.visibility = View.VISIBLE
                tvExtraExpenseDesc?.text = activity.extra_expense_desc
            } else {
                llExtraExpense?.visibility = View.GONE
            }

            // 退款政策
            if (activity.has_refund_policy == true && !activity.refund_policy.isNullOrEmpty()) {
                llRefundPolicy?.visibility = View.VISIBLE
                tvRefundPolicy?.text = activity.refund_policy
            } else {
                llRefundPolicy?.visibility = View.GONE
            }
        }
    }

    // 集合时间地点ViewHolder
    inner class TimeLocationViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTime: TextView = itemView.findViewById(R.id.tv_gathering_time)
        private val tvLocation: TextView = itemView.findViewById(R.id.tv_gathering_location)

        fun bind(activity: ActivityDetailBean) {
            // Only null becomes 待定; an empty gathering_time is shown as an empty line, because ?:
            // checks for null only.
            tvTime.text = activity.gathering_time ?: "待定"
            val address = activity.getFullGatheringAddress()
            // An empty result from getFullGatheringAddress shows 待定.
            tvLocation.text = address.ifEmpty { "待定" }
        }
    }

    // 文本列表ViewHolder（参团要求、注意事项等）
    inner class TextListViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val llContainer: LinearLayout = itemView.findViewById(R.id.ll_text_list_container)

        fun bind(item: TextListItem) {
            // Holders are recycled, so without this the previous item's bullets would stay and the
            // new ones would be appended after them.
            llContainer.removeAllViews()
            // 按换行符分割内容
            val lines = item.content.split("\n")
            // split keeps empty pieces from blank lines or a trailing newline, and those are
            // skipped, so "a\n\nb\n" gives two bullets, a and b. A \r before a \n stays at the end
            // of the line text.
            lines.forEach { line ->
                if (line.isNotEmpty()) {
                    val textView = TextView(context).apply {
                        text = "• $line"
                        // A float textSize is taken in sp, while setPadding below takes raw
                        // pixels.
                        textSize = 14f
                        setTextColor(context.getColor(R.color.common_text_color))
                        setPadding(0, 8, 0, 8)
                    }
                    llContainer.addView(textView)
                }
            }
        }
    }

    // 行程安排ViewHolder
    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_schedule_title)
        private val tvContent: TextView = itemView.findViewById(R.id.tv_schedule_content)

        fun bind(schedule: ActivityScheduleBean) {
            // Null fields become empty strings, so a recycled row never keeps the previous
            // schedule's text.
            tvTitle.text = schedule.title ?: ""
            tvContent.text = schedule.content ?: ""
        }
    }

    // 成员ViewHolder
    inner class MemberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivAvatar: ImageView = itemView.findViewById(R.id.iv_member_avatar)
        private val tvName: TextView = itemView.findViewById(R.id.tv_member_name)
        /**
         * Nullable like the other optional views, so a layout without the leader tag or join time
         * still binds.
         */
        private val tvLeader: TextView? = itemView.findViewById(R.id.tv_member_leader)
        private val tvJoinTime: TextView? = itemView.findViewById(R.id.tv_member_join_time)

        fun bind(member: ActivityMemberBean) {
            tvName.text = member.username ?: ""
            val avatar = member.avatar
            // When avatar is null, no load starts and the default avatar is shown.
            if (avatar != null) {
                // The placeholder shows the default avatar while loading, and circleCrop shapes
                // the loaded picture into a circle.
                GlideApp.with(context)
                    .load(avatar)
                    .placeholder(R.drawable.default_avatar)
                    .circleCrop()
                    .into(ivAvatar)
            } else {
                // Clearing first cancels a load started for a previous member on this holder, so
                // it cannot finish late and replace the default avatar.
                GlideApp.with(context).clear(ivAvatar)
                ivAvatar.setImageResource(R.drawable.default_avatar)
            }
            // 显示队长标签
            tvLeader?.visibility = if (member.is_leader == true) View.VISIBLE else View.GONE
            // 显示加入时间
            tvJoinTime?.text = member.joined_at ?: ""
            // 点击进入用户主页
            itemView.setOnClickListener {
                // 使用 user_id 字段
                val userId = member.user_id
                // user_id is read at tap time from the member captured by this bind. A member
                // without one gets a listener that does nothing.
                if (userId != null) {
                    OtherProfileActivity.start(context, userId)
                }
            }
        }
    }
}
