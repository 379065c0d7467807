/*
 * Settles a video message after its send request. On success it finds the temporary entry in the
 * activity's adapter by temporary id, sets the server id, STATUS_SENT, the uploaded video URL and
 * the cover URL, then redraws only that row. A rejected request or transport failure sets status
 * 2.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.ChatMessageBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SendVideoMessageCallback(
    private val activity: ChatActivity,
    private val tempMessage: ChatMessageBean,
    private val url: String,
    private val coverUrl: String
) : HttpCallbackProxy<HttpData<ChatMessageBean>>(activity) {
    override fun onHttpSuccess(result: HttpData<ChatMessageBean>) {
        if (result.isRequestSuccess()) {
            result.data?.let { serverMessage ->
                val tempId = tempMessage.message_temporary_id
                val adapter = activity.adapter ?: return
                // A null data list and a missing entry both yield -1, so nothing is changed for an
                // entry that is gone.
                val index = adapter.data?.indexOfFirst {
                    it.message_temporary_id == tempId
                } ?: -1
                if (index != -1) {
                    adapter.getItem(index)?.apply {
                        id = serverMessage.id
                        status = ChatMessageBean.STATUS_SENT
                        video_url = url
                        // The cover picture goes into image_url, next to the video in video_url.
                        image_url = coverUrl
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
