/*
 * Handles the server reply to a post submission: every outcome first closes the loading dialog; a
 * reply passing isRequestSuccess sends the publish notification, toasts success and finishes the
 * activity, otherwise its message is toasted.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 提交帖子回调类
 */
class SubmitPostCallback(
    private val activity: AddPostActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        activity.hideLoadingDialog()
        
        if (result.isRequestSuccess()) {
            activity.sendPublishNotification()
            toast("发布成功")
            activity.finish()
        } else {
            toast(result.message)
        }
    }

    override fun onHttpFail(throwable: Throwable) {
        activity.hideLoadingDialog()
        // The dialog is closed before the proxy's default failure handling runs.
        super.onHttpFail(throwable)
    }
}
