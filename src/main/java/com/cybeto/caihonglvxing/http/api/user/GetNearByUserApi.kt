/*
 * Nearby-users request whose public fields are set directly before calling build. These are the
 * page, a page size defaulting to 40, the position and three filter lists. Bean is one user in the
 * result.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 附近的人（按位置分页，可按角色 / 感情状态 / 交友意向筛选）
 */
class GetNearByUserApi : BaseSignedApi() {
    var page: Int = 1
    var pageSize: Int = 40
    /**
     * Position and filters default to null and hold no value until the caller assigns them.
     */
    var latitude: Float? = null
    var longitude: Float? = null
    var roleArr: List<Int>? = null
    var relationStatusArr: List<Int>? = null
    var intentionArr: List<Int>? = null

    override fun getApi(): String = "user/nearby"

    /**
     * Signs the fields set so far; set them all before calling.
     */
    fun build(): GetNearByUserApi {
        generateSignature()
        return this
    }

    // 附近用户
    data class Bean(
        val id: String? = null,
        val avatar: String? = null,
        val username: String? = null,
        val is_verified: Boolean? = null,
        val birthday: String? = null,
        val height: Int? = null,
        val weight: Int? = null,
        val role: Int? = null,
        val intention: List<Int>? = null,
        val intro: String? = null,
        /** 距离（km） */
        val distance: Double? = null,
        val last_login: String? = null
    )
}
