/*
 * Signed request with no parameters on the delete-all conversations endpoint; build only runs
 * generateSignature and returns this.
 */
package com.cybeto.caihonglvxing.http.api.chat

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class DeleteAllConversationApi : BaseSignedApi() {
    override fun getApi(): String {
        return "chat/conversation/delete_all"

    }

    fun build()  = apply {
        generateSignature()
    }
}
