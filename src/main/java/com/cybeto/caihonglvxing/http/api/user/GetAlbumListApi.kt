package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 获取相册列表
 */
class GetAlbumListApi : BaseSignedApi() {
    private var user_id: String? = null

    override fun getApi(): String = "album/list"

    fun setUserId(userId: String): GetAlbumListApi {
        this.user_id = userId
        return this
    }

    /**
     * 相册图片
     * @param id 图片 ID
     * @param image_url 图片 URL
     * @param created_at 创建时间
     */
    data class Bean(
        val id: String,
        val image_url: String?,
        val created_at: String?
    ) {
        /**
         * Maps a null image_url to an empty string, so callers always get a non-null value.
         */
        val imageUrl: String get() = image_url ?: ""
    }
}
