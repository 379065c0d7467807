/*
 * Settles a voice message after its send request. On success it looks up the temporary entry in
 * the activity's adapter by its temporary id, copies in the server id, STATUS_SENT and the
 * uploaded audio URL, and redraws just that row. A rejected request or a transport failure sets
 * status 2 instead.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SendAudioMessageCallback(
    private val activity: ChatActivity,
    private val tempMessage: ChatMessageBean,
    private val url: String
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess()) {
            result.data?.let { serverMessage ->
                val tempId = tempMessage.message_temporary_id
                // Because let is inline, this return leaves onHttpSuccess entirely, so a missing
                // adapter means no update at all.
                val adapter = activity.adapter ?: return
                val index = adapter.data?.indexOfFirst {
                    it.message_temporary_id == tempId
                } ?: -1
                if (index != -1) {
                    adapter.getItem(index)?.apply {
                        id = serverMessage.id
                        status = ChatMessageBean.STATUS_SENT
                        // The audio URL is the one passed to the constructor, not one read from
                        // the reply.
                        audio_url = url
                    }
                    adapter.notifyItemChanged(index)
                }
            }
        } else {
            activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        activity.updateMessageStatus(tempMessage.message_temporary_id, 2)
    }
}
