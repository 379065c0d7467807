/*
 * Stores the signed-in user's profile, login flag, token and password-lock settings in one MMKV
 * store opened under the ID "user_id". Missing values come back as fixed defaults. The user id
 * sits under its own unprefixed key, and every other key is that id followed by a suffix. Each
 * getter and setter therefore first calls getUserId() and touches only the current user's entries.
 * On login, setUserId must run before the other setters; otherwise writes land under the previous
 * id, or under the bare suffix when no id is stored. Setters return the Boolean from commit().
 */
package com.cybeto.caihonglvxing.manager

import com.tencent.mmkv.MMKV

/**
 *    desc   : 用户本地缓存管理类
 */
object UserCacheManager {

    // 用户信息缓存
    private const val USER_ID = "user_id"
    /**
     * Each of these suffixes is appended to the current user id, so with id "42" the login flag is
     * stored under "42_is_login". Renaming a suffix leaves values already saved under the old key
     * unreachable.
     */
    private const val IS_LOGIN = "_is_login"
    private const val USER_TOKEN = "_user_token"
    private const val USER_NAME = "_user_name"
    private const val USER_AVATAR = "_user_avatar"
    private const val USER_BUBBLE_ID = "_user_bubble_id"
    private const val USER_PUSH_SOUND_ID = "_user_push_sound_id"
    private const val USER_PUSH_SOUND_NAME = "_user_push_sound_name"
    private const val USER_PHONE = "_user_phone"
    private const val USER_BIRTHDAY = "_user_birthday"
    private const val USER_WEIGHT = "_user_weight"
    private const val USER_HEIGHT = "_user_height"
    private const val USER_HABITAT_PROVINCE = "_user_habitat_province"
    private const val USER_HABITAT_CITY = "_user_habitat_city"
    private const val USER_INTRO = "_user_intro"
    private const val USER_ROLE = "_user_role"
    private const val USER_RELATION_STATUS = "_user_relation_status"
    private const val USER_INTENTION = "_user_intention"
    
    // 密码锁相关缓存
    private const val PASSWORD_TYPE = "_password_type"  // 0-不使用密码锁, 1-使用密码锁
    private const val PASSWORD_VALUE = "_password_value"  // 密码值
    private const val PASSWORD_PAGE_SHOWING = "_password_page_showing"  // 密码锁页面是否正在显示
    
    // 配置腾讯内存寄存器
    private val USER_INFO_CACHE: MMKV = MMKV.mmkvWithID(USER_ID)

    /*----------------------------------用户ID--------------------------------------*/
    fun getUserId(): String {
        // Reads with a null default and maps a missing or empty id to "", which then becomes an
        // empty prefix for every other key in this object.
        val uid = USER_INFO_CACHE.getString(USER_ID, null)
        return if (uid.isNullOrEmpty() || "" == uid)
            "" else uid
    }

    /**
     * Writes the unprefixed id key; from then on every other getter and setter here resolves to
     * this user's entries.
     */
    fun setUserId(userId: String): Boolean = USER_INFO_CACHE.putString(USER_ID, userId).commit()
    /**
     * The JvmName stops this property's Java getter from clashing with the getUserId() function,
     * which has the same JVM signature; Java callers see it as userId().
     */
    @get:JvmName("userId") val userId: String get() = getUserId()

    /*---------------------------------是否登录---------------------------------------*/
    fun getUserIsLogin(): Boolean = USER_INFO_CACHE.getBoolean("${getUserId()}$IS_LOGIN", false)
    /**
     * Same JvmName arrangement as userId, exposed to Java as userIsLogin().
     */
    @get:JvmName("userIsLogin") val userIsLogin: Boolean get() = getUserIsLogin()

    /**
     * The flag is per user, so it has to be written after setUserId; written first, it marks the
     * previous id, or the bare "_is_login" key, as logged in.
     */
    fun setUserIsLogin(isLogin: Boolean): Boolean =
        USER_INFO_CACHE.putBoolean("${getUserId()}$IS_LOGIN", isLogin)
            .commit()

    /*-----------------------------------用户名------------------------------------------*/
    fun getUserName(): String {
        val name = USER_INFO_CACHE.getString("${getUserId()}$USER_NAME", null)
        return if (name.isNullOrEmpty() || "" == name)
            "" else name
    }

    fun setUserName(userName: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_NAME", userName)
            .commit()

    /*----------------------------------用户token-------------------------------------*/
    fun getUserToken(): String {
        val token = USER_INFO_CACHE.getString("${getUserId()}$USER_TOKEN", null)
        return if (token.isNullOrEmpty() || "" == token)
            "" else token
    }

    fun setUserToken(token: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_TOKEN", token)
            .commit()

    /*----------------------------------用户头像-------------------------------------*/
    fun getUserAvatar(): String {
        val avatar = USER_INFO_CACHE.getString("${getUserId()}$USER_AVATAR", null)
        return if (avatar.isNullOrEmpty() || "" == avatar)
            "" else avatar
    }

    fun setUserAvatar(avatar: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_AVATAR", avatar)
            .commit()

    /*----------------------------------用户气泡-------------------------------------*/
    fun getUserBubbleId(): String {
        val bubbleId = USER_INFO_CACHE.getString("${getUserId()}$USER_BUBBLE_ID", null)
        // Unlike the other string getters, a missing or empty bubble id falls back to "0" rather
        // than "".
        return if (bubbleId.isNullOrEmpty() || "" == bubbleId)
            "0" else bubbleId
    }

    fun setUserBubbleId(bubbleId: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_BUBBLE_ID", bubbleId)
            .commit()

    /*----------------------------------用户消息提示音-------------------------------------*/
    fun getUserPushSoundId(): Int {
        // Int getters return 0 when the key is absent, so a stored 0 and an unset value read the
        // same.
        return USER_INFO_CACHE.getInt("${getUserId()}$USER_PUSH_SOUND_ID", 0)
    }

    fun setUserPushSoundId(soundId: Int): Boolean =
        USER_INFO_CACHE.putInt("${getUserId()}$USER_PUSH_SOUND_ID", soundId)
            .commit()

    fun getUserPushSoundName(): String {
        return USER_INFO_CACHE.getString("${getUserId()}$USER_PUSH_SOUND_NAME", null) ?: ""
    }

    fun setUserPushSoundName(name: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_PUSH_SOUND_NAME", name)
            .commit()

    /*----------------------------------用户手机号-------------------------------------*/
    fun getUserPhone(): String {
        val phone = USER_INFO_CACHE.getString("${getUserId()}$USER_PHONE", null)
        // A stored "--" is treated like no phone at all and reads back as "".
        return if (phone.isNullOrEmpty() || "" == phone || phone == "--")
            "" else phone
    }

    fun setUserPhone(phone: String): Boolean = USER_INFO_CACHE.putString("${getUserId()}$USER_PHONE", phone)
            .commit()

    /*----------------------------------用户生日-------------------------------------*/
    fun getUserBirthday(): String? {
        // Returns null when unset, unlike the other string getters, which fall back to "".
        return USER_INFO_CACHE.getString("${getUserId()}$USER_BIRTHDAY", null)
    }

    fun setUserBirthday(birthday: String?): Boolean {
        // Passing null deletes the key instead of storing a value, so a later getUserBirthday()
        // returns null again.
        return if (birthday == null) {
            USER_INFO_CACHE.remove("${getUserId()}$USER_BIRTHDAY").commit()
        } else {
            USER_INFO_CACHE.putString("${getUserId()}$USER_BIRTHDAY", birthday).commit()
        }
    }

    /*----------------------------------用户体重-------------------------------------*/
    fun getUserWeight(): Int {
        // 0 doubles as "not set"; UserInfoChecker counts the profile complete only when weight and
        // height are above 0.
        return USER_INFO_CACHE.getInt("${getUserId()}$USER_WEIGHT", 0)
    }

    fun setUserWeight(weight: Int): Boolean =
        USER_INFO_CACHE.putInt("${getUserId()}$USER_WEIGHT", weight)
            .commit()

    /*----------------------------------用户身高-------------------------------------*/
    fun getUserHeight(): Int {
        return USER_INFO_CACHE.getInt("${getUserId()}$USER_HEIGHT", 0)
    }

    fun setUserHeight(height: Int): Boolean =
        USER_INFO_CACHE.putInt("${getUserId()}$USER_HEIGHT", height)
            .commit()

    /*----------------------------------用户常住地（省）-------------------------------------*/
    fun getUserHabitatProvince(): String {
        return USER_INFO_CACHE.getString("${getUserId()}$USER_HABITAT_PROVINCE", null) ?: ""
    }

    fun setUserHabitatProvince(province: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_HABITAT_PROVINCE", province)
            .commit()

    /*----------------------------------用户常住地（市）-------------------------------------*/
    fun getUserHabitatCity(): String {
        return USER_INFO_CACHE.getString("${getUserId()}$USER_HABITAT_CITY", null) ?: ""
    }

    fun setUserHabitatCity(city: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_HABITAT_CITY", city)
            .commit()

    /*----------------------------------用户简介-------------------------------------*/
    fun getUserIntro(): String {
        return USER_INFO_CACHE.getString("${getUserId()}$USER_INTRO", null) ?: ""
    }

    fun setUserIntro(intro: String): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_INTRO", intro)
            .commit()

    /*----------------------------------用户角色-------------------------------------*/
    fun getUserRole(): Int {
        return USER_INFO_CACHE.getInt("${getUserId()}$USER_ROLE", 0)
    }

    fun setUserRole(role: Int): Boolean =
        USER_INFO_CACHE.putInt("${getUserId()}$USER_ROLE", role)
            .commit()
    /*---------------------------------用户关系状态---------------------------------------*/

    fun getUserRelationStatus(): Int = USER_INFO_CACHE.getInt("${getUserId()}$USER_RELATION_STATUS", 0)

    fun setUserRelationStatus(status: Int): Boolean =
        USER_INFO_CACHE.putInt("${getUserId()}$USER_RELATION_STATUS", status)
            .commit()
    /*----------------------------------用户意向-------------------------------------*/
    fun getUserIntention(): List<Int> {
        // Intentions are kept as one comma-joined string, e.g. [2, 5] is saved as "2,5" and parsed
        // back to [2, 5].
        val intentionStr = USER_INFO_CACHE.getString("${getUserId()}$USER_INTENTION", null)
        return if (intentionStr.isNullOrEmpty()) {
            emptyList()
        } else {
            // Pieces that don't parse as Int are dropped, so "1,a,3" yields [1, 3].
            intentionStr.split(",").mapNotNull { it.toIntOrNull() }
        }
    }

    /**
     * An empty list is stored as "", which getUserIntention reads back as an empty list.
     */
    fun setUserIntention(intention: List<Int>): Boolean =
        USER_INFO_CACHE.putString("${getUserId()}$USER_INTENTION", intention.joinToString(","))
            .commit()

    /*----------------------------------清空缓存-------------------------------------*/
    fun clearCache() {
        // Drops the in-memory copy, then wipes every key in the store, including the user id and
        // all users' prefixed entries, so getUserId() returns "" afterwards.
        USER_INFO_CACHE.clearMemoryCache()
        USER_INFO_CACHE.clearAll()
    }
    
    /*----------------------------------密码锁相关-------------------------------------*/
    
    /**
     * 获取是否使用密码锁
     * @return true-使用密码锁, false-不使用密码锁
     */
    fun isPasswordLockEnabled(): Boolean {
        // Any positive stored type counts as enabled; an absent key defaults to 0, meaning
        // disabled.
        return USER_INFO_CACHE.getInt("${getUserId()}$PASSWORD_TYPE", 0) > 0
    }
    
    /**
     * 设置是否使用密码锁
     * @param enabled true-使用密码锁, false-不使用密码锁
     */
    fun setPasswordLockEnabled(enabled: Boolean): Boolean {
        // The id is read once so the removal, the flag reset and the type write all use the same
        // prefix.
        val userId = getUserId()
        if (!enabled) {
            // 关闭密码锁时清除密码和页面状态
            USER_INFO_CACHE.remove("${userId}$PASSWORD_VALUE")
            USER_INFO_CACHE.putBoolean("${userId}$PASSWORD_PAGE_SHOWING", false)
        }
        // Only the result of this final commit is returned; the earlier remove and putBoolean
        // results are not checked.
        return USER_INFO_CACHE.putInt("${userId}$PASSWORD_TYPE", if (enabled) 1 else 0)
            .commit()
    }
    
    /**
     * 获取密码锁值
     * @return 密码值，未设置返回null
     */
    fun getPasswordLockValue(): String? {
        return USER_INFO_CACHE.getString("${getUserId()}$PASSWORD_VALUE", null)
    }
    
    /**
     * 设置密码锁值
     * @param password 密码值
     */
    fun setPasswordLockValue(password: String): Boolean {
        val userId = getUserId()
        // 设置密码时自动开启密码锁功能
        USER_INFO_CACHE.putInt("${userId}$PASSWORD_TYPE", 1)
        // Only the password write's commit result is returned. A later
        // setPasswordLockEnabled(false) removes this value again.
        return USER_INFO_CACHE.putString("${userId}$PASSWORD_VALUE", password)
            .commit()
    }
    
    /**
     * 获取密码锁页面是否正在显示
     * @return true-正在显示, false-未显示
     */
    fun isPasswordPageShowing(): Boolean {
        // Per-user flag that defaults to false; setPasswordLockEnabled(false) also resets it.
        return USER_INFO_CACHE.getBoolean("${getUserId()}$PASSWORD_PAGE_SHOWING", false)
    }
    
    /**
     * 设置密码锁页面是否正在显示
     * @param showing true-正在显示, false-未显示
     */
    fun setPasswordPageShowing(showing: Boolean): Boolean {
        return USER_INFO_CACHE.putBoolean("${getUserId()}$PASSWORD_PAGE_SHOWING", showing)
            .commit()
    }
}
