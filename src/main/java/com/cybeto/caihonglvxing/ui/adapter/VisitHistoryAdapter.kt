/*
 * Fills one visit-history row per GetVisitHistoryApi.Bean: a round avatar, the user name, a
 * summary line and a relative time, all in the item_visit_record layout. onBindView builds the
 * summary from optional parts, using calculateAge for the birthday and getRoleText for the role
 * code, then joins them with "・". Parts that are null, zero or have no label are left out instead
 * of shown as placeholders.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.http.api.user.GetVisitHistoryApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.util.TimeUtil
import com.hjq.base.ktx.lazyFindViewById
import timber.log.Timber
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class VisitHistoryAdapter(context: Context) :
    AppAdapter<GetVisitHistoryApi.Bean>(context) {

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): AppViewHolder {
        return ViewHolder()
    }

    inner class ViewHolder : AppAdapter<GetVisitHistoryApi.Bean>.AppViewHolder(R.layout.item_visit_record) {
        /**
         * Each view is looked up lazily on first access and may be null, so every write below uses
         * ?. and a missing view is just not updated.
         */
        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
        private val tvInfo: TextView? by lazyFindViewById(R.id.tv_info)
        private val tvTime: TextView? by lazyFindViewById(R.id.tv_time)

        override fun onBindView(position: Int) {
            val item = getItem(position) ?: return

            // 加载头像
            ivAvatar?.let {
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

            // 年龄
            item.birthday?.let {
                // calculateAge gives -1 on failure and 0 for a future birthday, and both fail this
                // check, so an age appears only when it is at least one year.
                val age = calculateAge(it)
                if (age > 0) {
                    infoList.add("${age}岁")
                }
            }

            // 身高（0或空不显示）
            item.height?.let {
                val height = it.toInt()
                if (height > 0) {
                    infoList.add("${height}cm")
                }
            }

            // 体重（0或空不显示）
            item.weight?.let {
                val weight = it.toInt()
                if (weight > 0) {
                    infoList.add("${weight}kg")
                }
            }

            // 梗（0或空，或"未填写"不显示）
            item.role?.let {
                // Example: age 25, height 180, weight 0 and role 3 give "25岁・180cm・0.5". If every
                // part is missing, the info text is empty.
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

        private fun calculateAge(birthday: String): Int {
            return try {
                if (birthday.isEmpty()) return -1

                @Suppress("DEPRECATION", "SimpleDateFormat")
                val formatter = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                // The text must begin with a year-month-day date. If parse returns null, the
                // result is also -1.
                val birthDate = formatter.parse(birthday) ?: return -1

                val birthCalendar = Calendar.getInstance()
                birthCalendar.time = birthDate

                val today = Calendar.getInstance()
                var age = today.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR)

                // Month is compared first, then day within the same month. A 30-year difference
                // with the birthday still to come later this month becomes 29.
                if (today.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH) ||
                    (today.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) &&
                            today.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
                    age--
                }

                // A birth date after today gives a negative age, which is clamped to 0.
                if (age < 0) 0 else age
            } catch (e: Exception) {
                // Any parse or calendar error is logged and reported as -1, which the caller
                // hides.
                Timber.tag("VisitHistoryAdapter").e("计算年龄失败: %s", e.message)
                -1
            }
        }

        private fun getRoleText(role: Int): String {
            // onBindView only calls this for codes above zero and drops empty results. So only
            // codes 1 to 6 ever show a label, and larger codes map to an empty string and are
            // skipped.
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
