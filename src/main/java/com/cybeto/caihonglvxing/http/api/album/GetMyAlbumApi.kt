/*
 * Request for "album/my_album". It implements IRequestApi directly rather than extending
 * BaseSignedApi, and it sends no fields.
 */
package com.cybeto.caihonglvxing.http.api.album

import com.hjq.http.config.IRequestApi

/**
 * 我的相册列表 API
 */
class GetMyAlbumApi : IRequestApi {
    override fun getApi(): String = "album/my_album"

    /**
     * One album entry, in which every field is nullable.
     */
    data class AlbumItem(
        val id: Int?,
        val image_url: String?,
        val is_hidden: Boolean?,
        val sort_order: Int?,
    )
}
