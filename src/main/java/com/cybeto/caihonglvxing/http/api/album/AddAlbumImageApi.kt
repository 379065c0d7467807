/*
 * Request for "album/add" carrying one image URL.
 */
package com.cybeto.caihonglvxing.http.api.album

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class AddAlbumImageApi : BaseSignedApi() {

    private var image_url: String? = null

    override fun getApi(): String = "album/add"

    /**
     * Stores the URL and then calls generateSignature, so no separate build step follows.
     */
    fun setImageUrl(imageUrl: String?): AddAlbumImageApi {
        image_url = imageUrl
        generateSignature()
        return this
    }
}
