/*
 * Describes the push sound list request, based on IRequestApi and not BaseSignedApi, so it has no
 * build or signing step.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi

/**
 * 获取推送通知铃声列表（含资源名）
 */
class PushSoundListApi : IRequestApi {
    override fun getApi(): String = "push_sound/list"

    /**
     * Each SerializedName accepts the listed alternate keys, so any of three id keys fills
     * soundId.
     */
    data class Bean(
        @SerializedName(value = "id", alternate = ["sound_id", "soundId"]) val soundId: Int,
        val name: String,
        @SerializedName(value = "resource_name", alternate = ["resourceName"]) val resourceName: String?
    )
}
