/*
 * Turns server time strings or millisecond timestamps into display text: a departure date, Chinese
 * relative-age labels, reformatted times and coupon expiry wording. Each function builds its own
 * SimpleDateFormat instances and shares no state, so calls may come in any order. Relative labels
 * bucket the millisecond gap to now into minutes, hours, days, 30-day months and 365-day years.
 * Coupon expiry compares calendar days in the default time zone through two private helpers.
 */
package com.cybeto.caihonglvxing.util

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object TimeUtil {

    fun formatGatheringTime(time: String?): String {
        // Null or empty input gives an empty string, as does input that matches neither pattern.
        if (time.isNullOrEmpty()) return ""
        val targetFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val inputFormats = listOf(
            "yyyy-MM-dd HH:mm",
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
        )
        for (format in inputFormats) {
            try {
                val sdf = SimpleDateFormat(format, Locale.getDefault())
                // Input is read as UTC but targetFormat uses the default zone, so the printed day
                // is the local day of that instant; in a UTC+8 zone an input time of 23:30 prints
                // the next day.
                sdf.timeZone = TimeZone.getTimeZone("UTC")
                // A string containing 'T' fails the first pattern at its space literal, so it
                // falls through to the ISO pattern.
                val date = sdf.parse(time)
                val result = targetFormat.format(date)
                return "$result 出发"
            } catch (_: ParseException) {
            }
        }
        return ""
    }


    /**
     * With a single String argument, Kotlin picks this overload over the defaulted-pattern one
     * because it needs no default values.
     */
    fun getRelativeTime(timeString: String?): String? {
        if (timeString.isNullOrEmpty()) {
            return ""
        }
        try {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            val createTime = format.parse(timeString) ?: return ""
            val now = System.currentTimeMillis()
            // A future time makes diff negative, which is below one minute and so reads 刚刚.
            val diff = now - createTime.time

            val minutes = 60 * 1000L
            val hours = 60 * minutes
            val days = 24 * hours
            val months = 30 * days
            val years = 365 * days

            // Each bucket uses integer division: a 90-minute gap is 5,400,000 ms, at least an hour
            // but under a day, so 5,400,000 / 3,600,000 gives 1小时前; a 45-day gap gives 1个月前
            // because a month is fixed at 30 days.
            return when {
                diff < minutes -> "刚刚"
                diff < hours -> "${diff / minutes}分钟前"
                diff < days -> "${diff / hours}小时前"
                diff < months -> "${diff / days}天前"
                diff < years -> "${diff / months}个月前"
                else -> "${diff / years}年前"
            }
        } catch (e: Exception) {
            // On a parse failure the input is returned unchanged rather than as an empty string.
            return timeString
        }
    }

    /**
     * 格式化相对时间（支持自定义时间格式）
     * @param timeString 时间字符串
     * @param pattern 时间格式，默认"yyyy-MM-dd HH:mm:ss"
     * @return 相对时间字符串，如"刚刚"、"5分钟前"、"2小时前"等
     */
    fun getRelativeTime(timeString: String?, pattern: String = "yyyy-MM-dd HH:mm:ss"): String? {
        if (timeString.isNullOrEmpty()) {
            return ""
        }
        try {
            val sdf = SimpleDateFormat(pattern, Locale.getDefault())
            val createTime = sdf.parse(timeString) ?: return ""
            val now = System.currentTimeMillis()
            val diff = now - createTime.time

            val minutes = 60 * 1000L
            val hours = 60 * minutes
            val days = 24 * hours
            val months = 30 * days
            val years = 365 * days

            return when {
                diff < minutes -> "刚刚"
                diff < hours -> "${diff / minutes}分钟前"
                diff < days -> "${diff / hours}小时前"
                diff < months -> "${diff / days}天前"
                diff < years -> "${diff / months}个月前"
                else -> "${diff / years}年前"
            }
        } catch (e: Exception) {
            return timeString
        }
    }

    /**
     * 格式化相对时间（传入时间戳）
     * @param timestamp 时间戳（毫秒）
     * @return 相对时间字符串，如"刚刚"、"5分钟前"、"2小时前"等
     */
    fun getRelativeTime(timestamp: Long): String {
        val now = System.currentTimeMillis()
        val diff = now - timestamp

        val minutes = 60 * 1000L
        val hours = 60 * minutes
        val days = 24 * hours
        val months = 30 * days
        val years = 365 * days

        return when {
            diff < minutes -> "刚刚"
            diff < hours -> "${diff / minutes}分钟前"
            diff < days -> "${diff / hours}小时前"
            diff < months -> "${diff / days}天前"
            diff < years -> "${diff / months}个月前"
            else -> "${diff / years}年前"
        }
    }

    /**
     * 格式化时间为指定格式
     * @param timeString 原始时间字符串
     * @param inputPattern 输入时间格式
     * @param outputPattern 输出时间格式
     * @return 格式化后的时间字符串
     */
    fun formatTime(timeString: String?, inputPattern: String, outputPattern: String): String {
        if (timeString.isNullOrEmpty()) {
            return ""
        }
        return try {
            val inputSdf = SimpleDateFormat(inputPattern, Locale.getDefault())
            val outputSdf = SimpleDateFormat(outputPattern, Locale.getDefault())
            // An invalid pattern makes the SimpleDateFormat constructor throw
            // IllegalArgumentException, which the catch below turns into the raw string.
            val date = inputSdf.parse(timeString) ?: return ""
            outputSdf.format(date)
        } catch (e: Exception) {
            timeString ?: ""
        }
    }

    /**
     * 优惠券到期文案：到期日为今天/明天时显示对应文案，否则显示日期+到期。
     * @return first 展示文案；second 是否为今天/明天到期
     */
    fun formatCouponExpireDisplay(expireTime: String?): Pair<String, Boolean> {
        if (expireTime.isNullOrBlank()) {
            return Pair("", false)
        }
        // Unparseable expiry text is still shown, with 到期 appended and the flag false.
        val expireDate = parseCouponExpireDate(expireTime) ?: return Pair("${expireTime}到期", false)
        val cal = Calendar.getInstance()
        val today = truncateToDayStart(cal.time)
        // Calendar.add carries over month and year ends, so this gives tomorrow even on the last
        // day of a month.
        cal.add(Calendar.DAY_OF_MONTH, 1)
        val tomorrow = truncateToDayStart(cal.time)
        val expireDay = truncateToDayStart(expireDate)
        // Matching uses day-start milliseconds, so any time on today's date counts as today; past
        // dates fall to the formatted branch.
        return when (expireDay) {
            today -> Pair("今天到期", true)
            tomorrow -> Pair("明天到期", true)
            else -> {
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                Pair("${format.format(expireDate)}到期", false)
            }
        }
    }

    private fun parseCouponExpireDate(raw: String): Date? {
        // Patterns are tried in order, and parse may stop before the end of the string, so the
        // first pattern that reads a valid prefix wins.
        for (pattern in listOf("yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd")) {
            try {
                val date = SimpleDateFormat(pattern, Locale.getDefault()).parse(raw)
                if (date != null) return date
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * Returns the milliseconds of local midnight for the date's day in the default zone, so two
     * times on the same calendar day map to the same value.
     */
    private fun truncateToDayStart(date: Date): Long {
        val c = Calendar.getInstance()
        c.time = date
        c.set(Calendar.HOUR_OF_DAY, 0)
        c.set(Calendar.MINUTE, 0)
        c.set(Calendar.SECOND, 0)
        c.set(Calendar.MILLISECOND, 0)
        return c.timeInMillis
    }
}
