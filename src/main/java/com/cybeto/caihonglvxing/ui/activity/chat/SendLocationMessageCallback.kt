/*
 * Settles a location message after its send request: a successful reply lets the activity swap the
 * temporary entry for the server's copy, and any other outcome sets status 2.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SendLocationMessageCallback(
    private val activity: ChatActivity,
    private val tempMessage: ChatMessageBean
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess()) {
            // A success reply with no data leaves the temporary entry untouched.
            result.data?.let { serverMessage ->
                activity.updateTempMessage(tempMessage, serverMessage)
            }
        } else {
            activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        // Calling super first keeps the proxy's default failure behaviour.
        super.onHttpFail(throwable)
        activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
    }
}
