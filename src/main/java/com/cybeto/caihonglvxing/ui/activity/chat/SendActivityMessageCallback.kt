/*
 * Settles an activity-type chat message after its send request, replacing the temporary entry with
 * the server's message on success, else setting status 2.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SendActivityMessageCallback(
    private val activity: ChatActivity,
    private val tempMessage: ChatMessageBean
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess()) {
            // Success with null data changes nothing, leaving the entry as it was.
            result.data?.let { serverMessage ->
                activity.updateTempMessage(tempMessage, serverMessage)
            }
        } else {
            activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        // super keeps the proxy's default failure handling before marking the entry.
        super.onHttpFail(throwable)
        activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
    }
}
