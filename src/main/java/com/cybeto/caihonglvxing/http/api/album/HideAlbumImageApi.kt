/*
 * Request for "album/hide" that names one album image by its id.
 */
package com.cybeto.caihonglvxing.http.api.album

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class HideAlbumImageApi : BaseSignedApi() {

    private var id: Int? = null

    override fun getApi(): String = "album/hide"

    /**
     * Storing the id calls generateSignature at once. A null id is accepted.
     */
    fun setId(id: Int?): HideAlbumImageApi {
        this.id = id
        generateSignature()
        return this
    }

}
