/*
 * Collects profile fields for a signed request to the user/update_profile path. Every field starts
 * null and every setter takes a non-null value, so a request carries only the fields a caller set.
 * No field can be cleared back to null through this class. Setters return this so they chain, and
 * build, called last, runs the inherited generateSignature and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class UpdateProfileApi : BaseSignedApi() {

    /**用户名*/
    private var username: String? = null

    /**用户头像*/
    private var avatar: String? = null

    /**用户生日*/
    private var birthday: String? = null

    /**用户身高*/
    private var height: Int? = null

    /**用户体重*/
    private var weight: Int? = null

    /**用户所在地址省*/
    private var habitat_province: String? = null

    /**用户所在地址市*/
    private var habitat_city: String? = null

    /**用户介绍*/
    private var intro: String? = null

    /**用户主客角色*/
    private var role: Int? = null

    /**用户关系状态*/
    private var relation_status: Int? = null

    /**用户意向(数组)*/
    private var intention: List<Int>? = null

    /**气泡*/
    private var bubble_id: String? = null

    /**提示音*/
    private var push_sound_id: Int? = null

    override fun getApi(): String {
        return "user/update_profile"
    }

    /**
     * Like the other setters here, this overwrites any earlier value, so calling it twice keeps
     * only the last username.
     */
    fun setUsername(username: String): UpdateProfileApi {
        this.username = username
        return this
    }

    fun setAvatar(avatar: String): UpdateProfileApi {
        this.avatar = avatar
        return this
    }

    fun setBirthday(birthday: String): UpdateProfileApi {
        this.birthday = birthday
        return this
    }

    fun setHeight(height: Int): UpdateProfileApi {
        this.height = height
        return this
    }

    fun setWeight(weight: Int): UpdateProfileApi {
        this.weight = weight
        return this
    }

    fun setHabitatProvince(habitat_province: String): UpdateProfileApi {
        this.habitat_province = habitat_province
        return this
    }

    fun setHabitatCity(habitat_city: String): UpdateProfileApi {
        this.habitat_city = habitat_city
        return this
    }

    fun setIntro(intro: String): UpdateProfileApi {
        this.intro = intro
        return this
    }

    fun setRole(role: Int): UpdateProfileApi {
        this.role = role
        return this
    }

    fun setRelationStatus(relation_status: Int): UpdateProfileApi {
        this.relation_status = relation_status
        return this
    }

    /**
     * Stores the given list itself, not a copy, so later changes the caller makes to that list
     * also change what this object holds.
     */
    fun setIntention(intention: List<Int>): UpdateProfileApi {
        this.intention = intention
        return this
    }

    fun setBubbleId(bubble_id: String): UpdateProfileApi {
        this.bubble_id = bubble_id
        return this
    }

    fun setPushSoundId(push_sound_id: Int): UpdateProfileApi {
        this.push_sound_id = push_sound_id
        return this
    }


    /**
     * Runs generateSignature on whatever fields are set at this moment; a setter called after
     * build changes a field after the signature step has already run.
     */
    fun build(): UpdateProfileApi {
        generateSignature()
        return this
    }
}
