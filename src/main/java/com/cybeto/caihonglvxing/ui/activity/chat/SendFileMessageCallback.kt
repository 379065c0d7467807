/*
 * Settles a file message after its send request. On success it finds the temporary entry in the
 * activity's adapter by temporary id, sets the server id, STATUS_SENT, the uploaded file URL and
 * any server extra_info, then redraws only that row. Otherwise the entry is given status 2.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SendFileMessageCallback(
    private val activity: ChatActivity,
    private val tempMessage: ChatMessageBean,
    private val url: String
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess()) {
            result.data?.let { serverMessage ->
                val tempId = tempMessage.message_temporary_id
                val adapter = activity.adapter ?: return
                // A null data list and a missing entry both give -1, so an entry removed before
                // the reply is skipped.
                val index = adapter.data?.indexOfFirst {
                    it.message_temporary_id == tempId
                } ?: -1
                if (index != -1) {
                    adapter.getItem(index)?.apply {
                        id = serverMessage.id
                        status = ChatMessageBean.STATUS_SENT
                        file_url = url
                        // A null extra_info from the server keeps the locally set value.
                        extra_info = serverMessage.extra_info ?: extra_info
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
