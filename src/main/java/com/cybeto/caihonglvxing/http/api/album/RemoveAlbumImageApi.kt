/*
 * Request for "album/remove" that names one album image by its id.
 */
package com.cybeto.caihonglvxing.http.api.album

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class RemoveAlbumImageApi : BaseSignedApi() {

    private var id: Int? = null

    override fun getApi(): String = "album/remove"

    /**
     * Storing the id calls generateSignature at once. A null id is accepted.
     */
    fun setId(id: Int?): RemoveAlbumImageApi {
        this.id = id
        generateSignature()
        return this
    }

}
