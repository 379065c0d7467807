/*
 * Requests a user's profile from the "user/get" endpoint through a signed base request, with the
 * target id supplied by a chained setter before the call. Bean holds the response fields and turns
 * its numeric codes, birthday, distance and location fields into display strings.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi
import java.util.Calendar

/**
 *    desc   : 获取用户信息
 */
class GetUserApi : BaseSignedApi() {

    /**
     * Stays null until setUserId is called, and nothing shown here checks that it was set.
     */
    private var user_id: String? = null

    override fun getApi(): String {
        return "user/get"
    }

    /**
     * Returns this so the setter can be chained onto the constructor call.
     */
    fun setUserId(userId: String): GetUserApi {
        this.user_id = userId
        return this
    }

    data class Bean(
        val id: String,
        val username: String?,
        val avatar: String?,
        val intro: String?,
        val birthday: String?,
        val height: Int,
        val weight: Int,
        val role: Int,
        val relation_status: Int,
        val intention: List<Int>?,
        val habitat_province: String?,
        val habitat_city: String?,
        val ip_location: String?,
        val last_login: String?,
        val distance: Double?,
        val is_verified: Boolean,
        val system_role: Int,
        val posts_count: Int,
        val fans_count: Int,
        val following_count: Int,
        val is_followed: Boolean,
        var is_following: Boolean,
        val is_mutual: Boolean,
        val is_blocked: Boolean,
        val is_block: Boolean,
        val is_banned: Boolean,
        val is_deleted: Boolean,
        val is_merchant: Boolean,
        val has_group: Boolean,
        val group_name: String?,
        val merchant_name: String?,
        val merchant_id: String?
    ) {
        /**
         * 根据出生日期计算年龄
         */
        fun getAge(): Int {
            // Null or empty birthdays give 0, the same value used for any unparseable input.
            if (birthday.isNullOrEmpty()) return 0
            return try {
                // Expects three dash-separated numeric parts, year first; a non-numeric part
                // throws NumberFormatException, which the catch below turns into 0.
                val parts = birthday.split("-")
                if (parts.size != 3) return 0
                val birthYear = parts[0].toInt()
                val birthMonth = parts[1].toInt()
                val birthDay = parts[2].toInt()
                
                val calendar = Calendar.getInstance()
                val currentYear = calendar.get(Calendar.YEAR)
                // Calendar.MONTH is zero-based, so one is added to compare with the one-based
                // birth month.
                val currentMonth = calendar.get(Calendar.MONTH) + 1
                val currentDay = calendar.get(Calendar.DAY_OF_MONTH)
                
                var age = currentYear - birthYear
                // Subtracts one when this year's birthday has not yet come: with birth month 6,
                // day 15 and current month 6, day 14, a year difference of 24 becomes 23.
                if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
                    age--
                }
                age
            } catch (e: Exception) {
                0
            }
        }

        /**
         * 获取角色字符串
         */
        fun getRoleStr(): String {
            // Role codes 1 to 6 map to fixed labels; 0, negatives and any other code fall back to
            // 未填写.
            return when (role) {
                1 -> "0"
                2 -> "偏0"
                3 -> "0.5"
                4 -> "偏1"
                5 -> "1"
                6 -> "Side"
                else -> "未填写"
            }
        }

        /**
         * 获取关系状态字符串
         */
        fun getRelationStatusStr(): String {
            return when (relation_status) {
                1 -> "单身"
                2 -> "恋爱中"
                3 -> "开放关系"
                else -> "未填写"
            }
        }

        /**
         * 获取意向字符串
         */
        fun getIntentionStr(): String {
            // Each intention value is used as an index into this list, so index 0 maps to 暂未填写.
            val intentions = listOf("暂未填写", "找对象", "短期交往", "找饭搭子", "找驴友", "找健身搭子")
            // getOrNull drops out-of-range indices, so [1, 3, 9] yields "找对象|找饭搭子". A null list
            // yields "" and an empty list also yields "".
            return intention?.mapNotNull { idx ->
                intentions.getOrNull(idx)
            }?.joinToString("|") ?: ""
        }

        /**
         * 获取距离字符串
         */
        fun getDistanceStr(): String {
            // Null, zero and negative distances all give ""; 3.14 gives "3.1km", though the
            // decimal separator follows the default locale.
            return if (distance != null && distance > 0) {
                String.format("%.1fkm", distance)
            } else {
                ""
            }
        }

        /**
         * IP归属地处理：去掉“中国 ”，两段时取后一段，一段时取该段
         */
        fun getFormattedIpLocation(): String {
            if (ip_location.isNullOrEmpty()) return "未知"
            // Removes every "中国 " occurrence, so "中国 X Y" becomes "X Y" and then yields "Y"; three
            // or more parts return the whole processed string.
            val processed = ip_location.replace("中国 ", "")
            val parts = processed.split(" ")
            return when {
                parts.size == 2 -> parts[1]
                parts.size == 1 -> parts[0]
                else -> processed
            }
        }

        /**
         * 获取位置字符串（省 市）
         */
        fun getLocationStr(): String {
            // Empty strings are treated like null, so a lone value is returned without a stray
            // space.
            val province = habitat_province?.takeIf { it.isNotEmpty() } ?: ""
            val city = habitat_city?.takeIf { it.isNotEmpty() } ?: ""
            return when {
                province.isNotEmpty() && city.isNotEmpty() -> "$province $city"
                province.isNotEmpty() -> province
                city.isNotEmpty() -> city
                else -> ""
            }
        }

        /**
         * 获取 intention 数组文字
         */
        fun getIntentionList(): List<String> {
            // Uses the same index mapping as getIntentionStr but returns the labels as a list,
            // with an empty list when intention is null.
            val intentions = listOf("暂未填写", "找对象", "短期交往", "找饭搭子", "找驴友", "找健身搭子")
            return intention?.mapNotNull { idx ->
                intentions.getOrNull(idx)
            } ?: emptyList()
        }
    }

}
