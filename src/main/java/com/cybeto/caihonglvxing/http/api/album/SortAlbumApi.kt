/*
 * Request for "album/sort" carrying new sort_order values for album images.
 */
package com.cybeto.caihonglvxing.http.api.album

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class SortAlbumApi : BaseSignedApi() {

    data class UpdateItem(
        val id: Int,
        val sort_order: Int,
    )

    private var updates: List<UpdateItem>? = null

    override fun getApi(): String = "album/sort"

    /**
     * Stores the list, which may be null, then calls generateSignature and returns this for
     * chaining.
     */
    fun setUpdates(updates: List<UpdateItem>?) = apply {
        this.updates = updates
        generateSignature()
    }
}
