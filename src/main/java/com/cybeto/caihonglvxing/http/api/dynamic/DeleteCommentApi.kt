/*
 * Holds the comment id for a signed "post/comment_delete" request; id stays null until setId runs,
 * and build() signs whatever is set at that moment.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class DeleteCommentApi : BaseSignedApi() {
    private var id: Int? = null

    override fun getApi(): String = "post/comment_delete"

    fun setId(commentId: Int) = apply { id = commentId }

    fun build(): DeleteCommentApi {
        generateSignature()
        return this
    }
}
