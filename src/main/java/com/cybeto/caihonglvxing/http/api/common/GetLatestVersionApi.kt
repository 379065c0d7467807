/*
 * Sets an optional platform for the version/latest path and signs the request in build. Bean
 * groups a version, remind flag, content and download URL.
 */
package com.cybeto.caihonglvxing.http.api.common

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class GetLatestVersionApi : BaseSignedApi() {
    override fun getApi(): String {
        return "version/latest"
    }

    private var platform: String? = null // 平台

    fun setPlatform(platform: String) = apply {
        this.platform = platform
    }

    fun build(): GetLatestVersionApi {
        generateSignature()
        return this
    }

    data class Bean(
        val version: String?,
        val need_remind: Boolean,
        val content: String?,
        val download_url: String?
    )
}
