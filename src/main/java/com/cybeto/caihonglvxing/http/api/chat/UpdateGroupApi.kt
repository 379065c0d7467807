/*
 * Builds a signed request that updates a group's details. group_id names the group and the four
 * other fields carry the new values. Each setter returns this for chaining, and build() runs
 * generateSignature() last.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 更新群信息API
 */
class UpdateGroupApi : BaseSignedApi() {
    private var group_id: String? = null
    /**
     * name, avatar, cover and announcement stay null unless their setters are called, and build()
     * needs none of them to be set.
     */
    private var name: String? = null
    private var avatar: String? = null
    private var cover: String? = null
    private var announcement: String? = null

    override fun getApi(): String = "chat/group/update"

    fun setGroupId(groupId: String?): UpdateGroupApi {
        this.group_id = groupId
        return this
    }

    fun setName(name: String?): UpdateGroupApi {
        this.name = name
        return this
    }

    fun setAvatar(avatar: String?): UpdateGroupApi {
        this.avatar = avatar
        return this
    }

    fun setCover(cover: String?): UpdateGroupApi {
        this.cover = cover
        return this
    }

    fun setAnnouncement(announcement: String?): UpdateGroupApi {
        this.announcement = announcement
        return this
    }

    fun build(): UpdateGroupApi {
        generateSignature()
        return this
    }
}
