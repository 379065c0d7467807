/*
 * Describes a signed request for the likes and favorites on one post, and the shape of each
 * returned entry. Callers chain setPostId and then build, which runs the inherited
 * generateSignature. Bean turns raw age, birthday, height, weight, role and type fields into
 * display text.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取点赞和收藏列表 API
 */
class GetLikesAndFavoritesApi : BaseSignedApi() {

    override fun getApi(): String = "post/likes_and_favorites"

    /**
     * Only written by setPostId; stays null if build is called first.
     */
    private var post_id: Int? = null

    fun setPostId(postId: Int): GetLikesAndFavoritesApi {
        this.post_id = postId
        return this
    }

    /**
     * 响应数据
     */
    data class Bean(
        val user_id: Int,
        val is_verified: Boolean,
        val avatar: String?,
        val username: String?,
        val type: Int, // 1=点赞 2=收藏
        val birthday: String? = null,
        val age: Int? = null,
        val height: Int? = null,
        val weight: Int? = null,
        val role: Int? = null,
        val like_count: Int? = null,
        val collection_count: Int? = null,
        val user_list: List<Bean>? = null,
        val like_users: List<Bean>? = null,
        val favorite_users: List<Bean>? = null
    ) {
        /**
         * 获取年龄（age 无效时从生日计算）
         */
        fun getAge_2(): Int {
            // A stored age above zero wins; a zero, negative or null age falls through to the
            // birthday.
            if (age != null && age > 0) return age

            if (birthday.isNullOrEmpty()) return 0
            return try {
                // Expects year, month and day joined by hyphens; any other count of parts, or a
                // non-numeric part that makes toInt throw, yields 0.
                val parts = birthday.split("-")
                if (parts.size != 3) return 0
                val birthYear = parts[0].toInt()
                val birthMonth = parts[1].toInt()
                val birthDay = parts[2].toInt()

                val calendar = java.util.Calendar.getInstance()
                val currentYear = calendar.get(java.util.Calendar.YEAR)
                // Calendar.MONTH counts from zero, so one is added to match the one-based month of
                // the birthday.
                val currentMonth = calendar.get(java.util.Calendar.MONTH) + 1
                val currentDay = calendar.get(java.util.Calendar.DAY_OF_MONTH)

                var calcAge = currentYear - birthYear
                // Subtracts one while this year's birthday is still ahead: someone born 30 years
                // ago whose birthday is tomorrow gets 29.
                if (currentMonth < birthMonth || (currentMonth == birthMonth && currentDay < birthDay)) {
                    calcAge--
                }
                // A birthday in the future would give a negative age, so it is clamped to 0.
                if (calcAge < 0) 0 else calcAge
            } catch (e: Exception) {
                0
            }
        }

        /**
         * 获取角色文字描述
         */
        fun getRoleStr(): String {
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

        /**
         * 获取用户信息文字（年龄+身高+体重+角色）
         */
        fun getUserInfoStr(): String {
            // Parts without a usable value are skipped, so age 25, height 180, null weight and
            // role 5 give "25岁·180cm·1".
            val list = mutableListOf<String>()
            val userAge = getAge_2()
            if (userAge > 0) list.add("${userAge}岁")
            if (height != null && height > 0) list.add("${height}cm")
            if (weight != null && weight > 0) list.add("${weight}kg")
            val roleStr = getRoleStr()
            // Drops both the placeholder text for role 0 and the empty text for null or unknown
            // roles.
            if (roleStr.isNotEmpty() && roleStr != "未填写") list.add(roleStr)
            return list.joinToString("·")
        }

        /**
         * 获取类型文字
         */
        fun getTypeText(): String {
            return when (type) {
                1 -> "点赞了你的动态"
                2 -> "收藏了你的动态"
                else -> ""
            }
        }
    }

    /**
     * Signs last and returns the same instance, so any setter called afterwards runs after the
     * signature.
     */
    fun build(): GetLikesAndFavoritesApi {
        generateSignature()
        return this
    }
}
