/*
 * Signed request to visit/mark_all_read with no parameters of its own; build only runs
 * generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.visit

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//浏览-标记浏览全部已读
class MarkVisitAllReadApi : BaseSignedApi() {

    override fun getApi(): String {
        return "visit/mark_all_read"
    }

    fun build(): MarkVisitAllReadApi {
        generateSignature()
        return this
    }


}
