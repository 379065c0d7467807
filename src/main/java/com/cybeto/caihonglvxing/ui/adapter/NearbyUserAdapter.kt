/*
 * Binds nearby-user records into list rows showing a rounded avatar, a name, a verified badge, a
 * joined line of age, height, weight and role, a wrap of intention tags, an optional intro, and a
 * line with distance and relative last-login time. The adapter only creates holders. All the work
 * happens in the holder's onBindView, which reads the item at the position, fills each view, and
 * calls private helpers that turn a birthday into an age, a login timestamp into a relative label,
 * and numeric role and intention codes into text. Every view field is nullable and used through
 * safe calls, so a row without one of the ids simply skips that part.
 */
package com.cybeto.caihonglvxing.ui.adapter

import android.content.Context
import android.view.LayoutInflater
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
import com.cybeto.caihonglvxing.http.api.user.GetNearByUserApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.other.AppUtils
import com.hjq.base.ktx.lazyFindViewById
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Nearby user list adapter
 */
class NearbyUserAdapter(context: Context) : AppAdapter<GetNearByUserApi.Bean>(context) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        return ViewHolder()
    }

    /**
     * Inner so the holder can reach the adapter's context and getItem while binding.
     */
    inner class ViewHolder : AppViewHolder(R.layout.item_nearby_user) {

        private val ivAvatar: ImageView? by lazyFindViewById(R.id.iv_avatar)
        private val tvNickname: TextView? by lazyFindViewById(R.id.tv_nickname)
        private val ivVerified: ImageView? by lazyFindViewById(R.id.iv_verified)
        private val tvBasicInfo: TextView? by lazyFindViewById(R.id.tv_basic_info)
        private val flIntentions: FlexboxLayout? by lazyFindViewById(R.id.fl_intentions)
        private val tvIntro: TextView? by lazyFindViewById(R.id.tv_intro)
        private val tvDistanceTime: TextView? by lazyFindViewById(R.id.tv_distance_time)

        override fun onBindView(position: Int) {
            // A null item ends binding at once and leaves every view as it was.
            val item = getItem(position) ?: return

            // Avatar with rounded corners
            ivAvatar?.let { avatarView ->
                GlideApp.with(context)
                    .load(item.avatar)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .transform(
                        MultiTransformation(
                            CenterCrop(),
                            RoundedCorners(AppUtils.dp2px(context, 12f))
                        )
                    )
                    .into(avatarView)
            }

            // Nickname
            tvNickname?.text = item.username ?: ""

            // Verified badge
            ivVerified?.visibility = if (item.is_verified == true) View.VISIBLE else View.GONE

            // Basic info: age, height, weight, role
            val basicInfo = StringBuilder()
            // A separator is added only when something is already in the builder, so a missing
            // field never leaves a leading or doubled separator; for example a null birthday with
            // height 175 and weight 60 gives 175cm・60kg.
            item.birthday?.let { birthday ->
                val age = getAge(birthday)
                // getAge returns -1 for an empty or unparsable birthday, so the age part is left
                // out instead of being shown.
                if (age >= 0) {
                    basicInfo.append("${age}岁")
                }
            }
            item.height?.let { height ->
                if (basicInfo.isNotEmpty()) basicInfo.append("・")
                basicInfo.append("${height}cm")
            }
            item.weight?.let { weight ->
                if (basicInfo.isNotEmpty()) basicInfo.append("・")
                basicInfo.append("${weight}kg")
            }
            item.role?.let { role ->
                if (basicInfo.isNotEmpty()) basicInfo.append("・")
                basicInfo.append(getRoleText(role))
            }
            tvBasicInfo?.text = basicInfo.toString()

            // Intentions as tags
            flIntentions?.removeAllViews()
            // The tags were cleared just above because a holder can be bound again for another
            // item; without that, tags from earlier items would pile up. Codes with no label map
            // to an empty string and add no tag.
            item.intention?.forEach { intentValue ->
                val intentText = getIntentionText(intentValue.toInt())
                if (intentText.isNotEmpty()) {
                    // Inflated against the flex layout but not attached, so the tag gets that
                    // parent's layout params before the explicit addView below.
                    val tagView = LayoutInflater.from(context).inflate(R.layout.item_flex_tag, flIntentions, false)
                    tagView.findViewById<TextView>(R.id.tv_tag_name).text = intentText
                    flIntentions?.addView(tagView)
                }
            }

            // Intro
            if (item.intro.isNullOrEmpty()) {
                // Visibility is set in both branches, so a row rebound from an item that had an
                // intro hides it again.
                tvIntro?.visibility = View.GONE
            } else {
                tvIntro?.text = item.intro
                tvIntro?.visibility = View.VISIBLE
            }

            // Distance & last login time
            val distanceTime = StringBuilder()
            // String.format without a Locale uses the default locale, so the decimal separator may
            // be a comma; 1.26 becomes 1.3km.
            item.distance?.let { distance ->
                val distanceText = String.format("%.1fkm", distance)
                distanceTime.append(distanceText)
            }
            item.last_login?.let { lastLogin ->
                val timeText = getRelativeTime(lastLogin)
                // An empty or unparsable login time yields an empty label, which is skipped
                // together with its separator.
                if (timeText.isNotEmpty()) {
                    if (distanceTime.isNotEmpty()) distanceTime.append("・")
                    distanceTime.append(timeText)
                }
            }
            tvDistanceTime?.text = distanceTime.toString()
        }

        /**
         * Counts whole years from a yyyy-MM-dd string: the year difference, minus one if the
         * current month and day have not yet reached the birthday. Someone born in May and checked
         * in March 24 calendar years later gets 24 - 1 = 23. A future birthday is clamped to 0,
         * while empty, unparsable or failing input returns -1, which the caller treats as no age.
         */
        private fun getAge(birthday: String): Int {
            return try {
                if (birthday.isEmpty()) return -1
                val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                val birthDate = sdf.parse(birthday) ?: return -1
                val birthCalendar = Calendar.getInstance()
                birthCalendar.time = birthDate
                val currentCalendar = Calendar.getInstance()
                var age = currentCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR)
                if (currentCalendar.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH) ||
                    (currentCalendar.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) &&
                        currentCalendar.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
                    age--
                }
                if (age < 0) 0 else age
            } catch (e: Exception) {
                -1
            }
        }

        /**
         * Turns a yyyy-MM-dd HH:mm:ss timestamp into a coarse elapsed-time label by picking the
         * first unit the difference falls below, using 30-day months, 365-day years and integer
         * division. For example, 90 minutes is under a day and gives 1 with the hours suffix, and
         * 45 days gives 1 month. A future time has a negative difference and lands in the first,
         * under-a-minute label. Empty or unparsable input returns an empty string.
         */
        private fun getRelativeTime(timeString: String): String {
            return try {
                if (timeString.isEmpty()) return ""
                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
                val time = sdf.parse(timeString) ?: return ""
                val now = System.currentTimeMillis()
                val diff = now - time.time

                val minute = 60 * 1000L
                val hour = 60 * minute
                val day = 24 * hour
                val month = 30 * day
                val year = 365 * day

                when {
                    diff < minute -> "刚刚"
                    diff < hour -> "${diff / minute}分钟前"
                    diff < day -> "${diff / hour}小时前"
                    diff < month -> "${diff / day}天前"
                    diff < year -> "${diff / month}个月前"
                    else -> "${diff / year}年前"
                }
            } catch (e: Exception) {
                ""
            }
        }

        /**
         * Maps the role code to its display text; any code outside 1 to 6 yields an empty string.
         */
        private fun getRoleText(role: Int): String {
            return when (role) {
                1 -> "0"
                2 -> "偏0"
                3 -> "0.5"
                4 -> "偏1"
                5 -> "1"
                6 -> "Side"
                else -> ""
            }
        }

        /**
         * Maps an intention id to its tag label; ids outside 1 to 5 yield an empty string, which
         * onBindView uses to skip the tag.
         */
        private fun getIntentionText(intentionId: Int): String {
            return when (intentionId) {
                1 -> "找对象"
                2 -> "短期交往"
                3 -> "找饭搭子"
                4 -> "找驴友"
                5 -> "找健身搭子"
                else -> ""
            }
        }
    }
}
