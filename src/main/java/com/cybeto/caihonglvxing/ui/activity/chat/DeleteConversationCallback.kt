/*
 * Handles the clear-messages response for GroupDetailActivity. On success it returns RESULT_OK
 * with messages_cleared set to true and closes the screen; otherwise it toasts the server message
 * or a fallback.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.app.Activity
import android.content.Intent
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

class DeleteConversationCallback(private val activity: GroupDetailActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess()) {
            toast("已删除")
            val intent = Intent().apply {
                putExtra("messages_cleared", true)
            }
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
        } else {
            toast(result.message ?: "删除失败")
        }
    }

    override fun onHttpFail(e: Throwable) {
        // The base failure handling runs before the extra toast.
        super.onHttpFail(e)
        toast("删除失败，请稍后重试")
    }
}
