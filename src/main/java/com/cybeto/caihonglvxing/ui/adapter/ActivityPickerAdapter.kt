/*
 * Shows a list of activity beans in which at most one row is marked selected, matched by id.
 * setData swaps in a whole new list, while setSelectedActivity stores the choice and refreshes
 * only the previously and newly selected rows. A tap does not change the selection itself. It
 * hands the tapped bean to the callback, or null when the tapped row is already selected, and the
 * icon only changes once setSelectedActivity is called.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.activity.GetMyActivitiesApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.hjq.smallest.width.dp2px

class ActivityPickerAdapter(
    private val onItemClick: (GetMyActivitiesApi.Bean?) -> Unit
) : RecyclerView.Adapter<ActivityPickerAdapter.ActivityViewHolder>() {

    private var activities: List<GetMyActivitiesApi.Bean> = emptyList()
    /**
     * Kept apart from the list and compared by id, so the choice still matches rows after setData
     * supplies new objects with the same ids.
     */
    private var selectedActivity: GetMyActivitiesApi.Bean? = null

    fun setData(data: List<GetMyActivitiesApi.Bean>) {
        activities = data
        // A full refresh, since the new list may differ from the old one at any position.
        notifyDataSetChanged()
    }

    fun setSelectedActivity(activity: GetMyActivitiesApi.Bean?) {
        // For example, moving the selection from id 5 to id 9 refreshes two rows, and passing null
        // refreshes only the old one. An id that is not in the list gives index -1 and is skipped.
        val oldSelected = selectedActivity
        selectedActivity = activity

        // 通知特定项目更新
        oldSelected?.let {
            val index = activities.indexOfFirst { item -> item.id == it.id }
            if (index >= 0) notifyItemChanged(index)
        }

        activity?.let {
            val index = activities.indexOfFirst { it.id == activity.id }
            if (index >= 0) notifyItemChanged(index)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ActivityViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_activity_picker, parent, false)
        return ActivityViewHolder(view)
    }

    override fun onBindViewHolder(holder: ActivityViewHolder, position: Int) {
        val activity = activities[position]
        // Recomputed on every bind, so a recycled holder always reflects the current selection.
        val isSelected = selectedActivity?.id == activity.id
        holder.bind(activity, isSelected, onItemClick)
    }

    override fun getItemCount(): Int = activities.size

    class ActivityViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val ivSelect: ImageView = itemView.findViewById(R.id.iv_select)
        private val ivCover: ImageView = itemView.findViewById(R.id.iv_activity_cover)
        private val tvTitle: TextView = itemView.findViewById(R.id.tv_activity_title)

        /**
         * The cover is center-cropped before its 8dp corners are rounded, so the rounding lands on
         * the visible image. The placeholder shows while loading and on failure, and a null title
         * becomes empty text.
         */
        fun bind(
            activity: GetMyActivitiesApi.Bean,
            isSelected: Boolean,
            onClick: (GetMyActivitiesApi.Bean?) -> Unit
        ) {
            // 设置选中状态
            ivSelect.setImageResource(
                if (isSelected) R.drawable.select else R.drawable.unselect
            )

            // 加载封面图
            GlideApp.with(itemView.context)
                .load(activity.cover_url)
                .placeholder(R.drawable.placeholder)
                .error(R.drawable.placeholder)
                .transform(
                    MultiTransformation(
                        CenterCrop(),
                        RoundedCorners(
                            dp2px(itemView.context, 8).toInt()
                        )
                    )
                )
                .into(ivCover)

            // 设置标题
            tvTitle.text = activity.title ?: ""

            // 点击事件
            itemView.setOnClickListener {
                // isSelected is captured at bind time. Because setSelectedActivity notifies the
                // affected rows, they rebind and get a listener with the updated value.
                onClick(if (isSelected) null else activity)
            }
        }
    }
}
