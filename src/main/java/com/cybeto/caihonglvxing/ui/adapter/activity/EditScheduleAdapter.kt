/*
 * Edits a day-by-day schedule as a list of rows, each with a title label, a text box and a delete
 * button. setData, addDay and removeItem change the row list and notify the RecyclerView. Each
 * bound holder writes typed text back into that list, so getData returns the edits without reading
 * the views. A delete tap only reports the row's position to the setOnDeleteClick listener; the
 * row is removed only when removeItem is then called.
 */
package com.cybeto.caihonglvxing.ui.adapter.activity

import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean

/**
 * 活动日程编辑适配器：每天一行（“第N天” + 内容输入框 + 删除）。
 * Days are renumbered 1..n after every add and remove, so day / title / sort_order follow the row order.
 */
class EditScheduleAdapter : RecyclerView.Adapter<EditScheduleAdapter.ScheduleViewHolder>() {

    /**
     * Rows are replaced with copies, never changed in place, so a list returned by getData keeps
     * the values it had when it was taken.
     */
    private val items = mutableListOf<ActivityScheduleBean>()
    private var onDeleteClick: ((Int) -> Unit)? = null

    fun setOnDeleteClick(listener: (Int) -> Unit) {
        onDeleteClick = listener
    }

    fun setData(data: List<ActivityScheduleBean>) {
        items.clear()
        items.addAll(data)
        renumber()
        notifyDataSetChanged()
    }

    /** Snapshot of the rows with the text typed so far. */
    fun getData(): List<ActivityScheduleBean> = items.toList()

    fun addDay() {
        // The list is always numbered 1..n, so the next day is size + 1: with two rows, the new
        // row is day 3, titled 第3天, with sort_order 3.
        val day = items.size + 1
        items.add(ActivityScheduleBean(title = "第${day}天", content = "", day = day, sort_order = day))
        // Only the new row is announced, because appending changes no existing title.
        notifyItemInserted(items.size - 1)
    }

    fun removeItem(position: Int) {
        // Out-of-range positions are ignored, including NO_POSITION (-1).
        if (position !in items.indices) return
        items.removeAt(position)
        renumber()
        // Every row after the removed one is renumbered. For example, removing row 0 of three
        // turns the old day 2 into day 1, so the whole list is redrawn.
        notifyDataSetChanged()
    }

    private fun renumber() {
        for (index in items.indices) {
            val day = index + 1
            // Content is carried over; only the title, day and sort_order are rewritten.
            items[index] = items[index].copy(title = "第${day}天", day = day, sort_order = day)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_edit_schedule, parent, false)
        return ScheduleViewHolder(view)
    }

    override fun onBindViewHolder(holder: ScheduleViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_schedule_title)
        private val etContent: EditText = itemView.findViewById(R.id.et_schedule_content)
        private val btnDelete: View = itemView.findViewById(R.id.iv_delete)
        private var textWatcher: TextWatcher? = null

        fun bind(item: ActivityScheduleBean) {
            tvTitle.text = item.title
            // The old watcher is removed first so setting this row's text does not write into
            // the row the holder showed before.
            etContent.removeTextChangedListener(textWatcher)
            etContent.setText(item.content ?: "")
            textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The position is read at typing time rather than captured at bind time, so
                    // text still reaches the right row after rows above it are removed.
                    val position = bindingAdapterPosition
                    if (position in items.indices) {
                        items[position] = items[position].copy(content = s?.toString() ?: "")
                    }
                }
            }
            etContent.addTextChangedListener(textWatcher)
            btnDelete.setOnClickListener {
                val position = bindingAdapterPosition
                // NO_POSITION occurs while the holder is being removed, and a tap then is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    onDeleteClick?.invoke(position)
                }
            }
        }
    }
}
