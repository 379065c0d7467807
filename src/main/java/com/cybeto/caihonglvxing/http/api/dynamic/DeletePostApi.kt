/*
 * Holds the post id for a signed "post/delete" request; id stays null until setId is called, which
 * must happen before build() signs it.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class DeletePostApi : BaseSignedApi() {
    private var id: Int? = null

    override fun getApi(): String = "post/delete"

    fun setId(postId: Int) = apply { id = postId }

    fun build(): DeletePostApi {
        generateSignature()
        return this
    }
}
