/*
 * Turns a title, intro, detail list and schedule list into one flat list of rows for a
 * RecyclerView preview, ending in a footer whose button calls the click callback from the
 * constructor. `setData` rebuilds the rows in a fixed order: header, the "详情" section title, the
 * kept details, the "行程安排" section title, the schedules, then the footer. `getItemViewType` maps
 * each row kind to an int, `onCreateViewHolder` inflates a layout and holder for that int, and
 * `onBindViewHolder` casts the holder by row kind. The casts hold only while those two mappings
 * agree.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean

/**
 * The callback runs each time the footer's apply button is tapped; the adapter passes it no data.
 */
class ActivityAIPlanPreviewAdapter(
    private val onApplyClick: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These ints must stay distinct, because `onCreateViewHolder` picks layouts by them and treats
     * any unmatched value as the footer.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_SECTION = 1
        private const val TYPE_DETAIL = 2
        private const val TYPE_SCHEDULE = 3
        private const val TYPE_FOOTER = 4
    }

    /**
     * Because the class is sealed, the `when` blocks in `getItemViewType` and `onBindViewHolder`
     * cover every row kind without an else branch.
     */
    private sealed class PreviewItem {
        data class Header(val title: String, val intro: String) : PreviewItem()
        data class Section(val title: String) : PreviewItem()
        data class Detail(val detail: ActivityDetailItemBean) : PreviewItem()
        data class Schedule(val schedule: ActivityScheduleBean) : PreviewItem()
        data object Footer : PreviewItem()
    }

    /**
     * Only `setData` fills this list, so the row order always follows the sequence built there.
     */
    private val items = mutableListOf<PreviewItem>()

    fun setData(
        title: String,
        intro: String,
        details: List<ActivityDetailItemBean>,
        schedules: List<ActivityScheduleBean>
    ) {
        // Clearing first makes repeated calls replace the rows instead of appending to them.
        items.clear()
        items.add(PreviewItem.Header(title, intro))
        items.add(PreviewItem.Section("详情"))
        // Only details whose type is null or 0 become rows; for types [0, 1, null], two detail
        // rows are added.
        details
            .filter { it.type == null || it.type == 0 }
            .forEach { items.add(PreviewItem.Detail(it)) }
        // Both section titles are added even when their lists are empty, so empty inputs still
        // give four rows: header, two titles and footer.
        items.add(PreviewItem.Section("行程安排"))
        schedules.forEach { items.add(PreviewItem.Schedule(it)) }
        items.add(PreviewItem.Footer)
        // A full refresh is used because every position after the header can shift between calls.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is PreviewItem.Header -> TYPE_HEADER
            is PreviewItem.Section -> TYPE_SECTION
            is PreviewItem.Detail -> TYPE_DETAIL
            is PreviewItem.Schedule -> TYPE_SCHEDULE
            is PreviewItem.Footer -> TYPE_FOOTER
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_HEADER -> {
                val view = inflater.inflate(R.layout.item_ai_plan_header, parent, false)
                HeaderViewHolder(view)
            }

            TYPE_SECTION -> {
                val view = inflater.inflate(R.layout.item_ai_plan_section_header, parent, false)
                SectionViewHolder(view)
            }

            TYPE_DETAIL -> {
                val view = inflater.inflate(R.layout.item_activity_detail_text, parent, false)
                DetailViewHolder(view)
            }

            TYPE_SCHEDULE -> {
                val view = inflater.inflate(R.layout.item_activity_schedule, parent, false)
                ScheduleViewHolder(view)
            }

            else -> {
                val view = inflater.inflate(R.layout.item_ai_plan_footer, parent, false)
                FooterViewHolder(view)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Each cast succeeds because RecyclerView creates the holder with the view type that
        // `getItemViewType` returned for the same position.
        when (val item = items[position]) {
            is PreviewItem.Header -> (holder as HeaderViewHolder).bind(item)
            is PreviewItem.Section -> (holder as SectionViewHolder).bind(item)
            is PreviewItem.Detail -> (holder as DetailViewHolder).bind(item.detail)
            is PreviewItem.Schedule -> (holder as ScheduleViewHolder).bind(item.schedule)
            is PreviewItem.Footer -> (holder as FooterViewHolder).bind()
        }
    }

    override fun getItemCount(): Int = items.size

    private class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tv_ai_plan_title)
        private val introView: TextView = itemView.findViewById(R.id.tv_ai_plan_intro)

        fun bind(item: PreviewItem.Header) {
            titleView.text = item.title
            introView.text = item.intro
        }
    }

    private class SectionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tv_ai_plan_section_title)

        fun bind(item: PreviewItem.Section) {
            titleView.text = item.title
        }
    }

    private class DetailViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * This field is nullable and used with safe calls, so a layout without this id shows only
         * the content.
         */
        private val titleView: TextView? = itemView.findViewById(R.id.tv_detail_title)
        private val contentView: TextView = itemView.findViewById(R.id.tv_detail_content)

        fun bind(detail: ActivityDetailItemBean) {
            // Both branches set visibility, so a recycled holder never keeps the title state from
            // its previous detail.
            if (!detail.title.isNullOrEmpty()) {
                titleView?.visibility = View.VISIBLE
                titleView?.text = detail.title
            } else {
                titleView?.visibility = View.GONE
            }
            contentView.text = detail.content
        }
    }

    private class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val titleView: TextView = itemView.findViewById(R.id.tv_schedule_title)
        private val contentView: TextView = itemView.findViewById(R.id.tv_schedule_content)

        fun bind(schedule: ActivityScheduleBean) {
            // Null fields become empty strings, so a recycled row never keeps text from a previous
            // schedule.
            titleView.text = schedule.title ?: ""
            contentView.text = schedule.content ?: ""
        }
    }

    /**
     * `inner` gives the holder access to the adapter's `onApplyClick`.
     */
    private inner class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val submitButton: Button = itemView.findViewById(R.id.btn_ai_plan_apply)

        fun bind() {
            // The listener is set again on each bind, and each tap calls the same callback.
            submitButton.setOnClickListener { onApplyClick() }
        }
    }
}
