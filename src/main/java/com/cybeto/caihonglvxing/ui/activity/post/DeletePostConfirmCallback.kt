/*
 * Handles the reply to a delete-post request. On success it sends the deletion notification for
 * the activity's postId and then closes the page. Failures only show a toast.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 删除动态确认请求回调类
 */
class DeletePostConfirmCallback(
    private val activity: PostDetailActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {
    
    override fun onHttpSuccess(result: HttpData<Any>) {
        if (result.isRequestSuccess) {
            toast("删除成功")
            // 发送删除通知
            activity.sendDeleteNotification(activity.postId)
            // 删除成功后关闭页面
            activity.finish()
        } else {
            toast(result.message ?: "删除失败")
        }
    }
    
    override fun onHttpFail(throwable: Throwable) {
        super.onHttpFail(throwable)
        // The base class's failure handling runs first, then the retry toast.
        toast("删除失败，请稍后重试")
    }
}
