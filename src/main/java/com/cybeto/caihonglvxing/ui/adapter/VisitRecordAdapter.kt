/*
 * Fills one visit-record row per GetVisitRecordApi.Bean into the item_visit_record layout. Besides
 * the avatar, name, summary and relative time, it tints the row to show whether the record is
 * unread. The summary is assembled the same way in onBindView: calculateAge turns the birthday
 * into years, getRoleText turns the role code into a label, and every non-positive or unlabeled
 * part is dropped before the parts are joined with "・".
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.user.GetVisitRecordApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 浏览记录适配器
 */
class VisitRecordAdapter(context: Context) :
    AppAdapter<GetVisitRecordApi.Bean>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        // Every row uses this one holder type, so viewType is not consulted.
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetVisitRecordApi.Bean>.AppViewHolder(R.layout.item_visit_record) {
        /**
         * These lazy, nullable lookups mean a layout without one of these ids leaves that part
         * blank instead of failing.
         */
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
        private val tvInfo: TextView? by lazyFindViewById(R.id.tv_info)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)

        override fun onBindView(position: Int) {
            // A null item is skipped. Only read == false gets the unread background, while true
            // and null both get the normal one. Both branches set a color so a recycled row never
            // keeps the previous row's background.
            val item = getItem(position) ?: return

            // 根据 read 状态设置背景色
            if (item.read == false) {
                // 未读：未读背景色
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.unread_background))
            } else {
                // 已读：第二背景色
                itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.second_bg_color))
            }

            // 加载头像
            ivAvatar?.let {
                // The placeholder covers both the loading state and a failed or empty avatar URL
                // load. circleCrop makes the image round.
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(it)
            }

            // 用户名
            tvNickname?.text = item.username

            // 组合信息：年龄・身高・体重・梗
            val infoList = mutableListOf<String>()

            // 年龄（0不显示）
            item.birthday?.let {
                // A result of -1 (bad or empty birthday) or 0 (future date) fails the check below,
                // so no age text is added.
                val age = calculateAge(it)
                if (age > 0) {
                    infoList.add("${age}岁")
                }
            }

            // 身高（0不显示）
            item.height?.let {
                val height = it.toInt()
                if (height > 0) {
                    infoList.add("${height}cm")
                }
            }

            // 体重（0不显示）
            item.weight?.let {
                val weight = it.toInt()
                if (weight > 0) {
                    infoList.add("${weight}kg")
                }
            }

            // 梗（0不显示，未填写枚举值为0，也需要隐藏）
            item.role?.let {
                // Role 0 and unknown codes are both hidden: the check skips 0, and codes above 6
                // get an empty label that is not added.
                val role = it.toInt()
                if (role > 0) {
                    val roleText = getRoleText(role)
                    if (roleText.isNotEmpty()) {
                        infoList.add(roleText)
                    }
                }
            }

            // 显示信息
            tvInfo?.text = infoList.joinToString("・")

            // 浏览时间
            tvTime?.text = TimeUtil.getRelativeTime(item.updated_at)
        }

        /**
         * 计算年龄
         */
        private fun calculateAge(birthday: String): Int {
            return try {
                // An empty string returns -1 straight away, without reaching the formatter.
                if (birthday.isEmpty()) return -1

                @Suppress("DEPRECATION", "SimpleDateFormat")
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // Parsing uses the "yyyy-MM-dd" pattern, and a null parse result also yields -1.
                val birthDate = formatter.parse(birthday) ?: return -1

                val birthCalendar = Calendar.getInstance()
                birthCalendar.time = birthDate

                val today = Calendar.getInstance()
                var age = today.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR)

                // The year difference counts one year too many until this year's birthday is
                // reached. If today's month is earlier, or the month matches and today's day is
                // earlier, one is subtracted: a difference of 20 with the birthday next month
                // becomes 19.
                if (today.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH) ||
                    (today.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
                    age--
                }

                // A birth date in the future would go negative, so it is clamped to 0.
                if (age < 0) 0 else age
            } catch (e: Exception) {
                // Errors are logged under this adapter's tag and turned into -1, which onBindView
                // treats as no age.
                Timber.tag("VisitRecordAdapter").e("计算年龄失败: %s", e.message)
                -1
            }
        }

        /**
         * 获取梗的显示文本
         */
        private fun getRoleText(role: Int): String {
            // Only codes 1 to 6 are reachable from onBindView. Any code outside 0 to 6 returns an
            // empty string.
            return when (role) {
                0 -> "未填写"
                1 -> "0"
                2 -> "偏0"
                3 -> "0.5"
                4 -> "偏1"
                5 -> "1"
                6 -> "Side"
                else -> ""
            }
        }
    }
}
