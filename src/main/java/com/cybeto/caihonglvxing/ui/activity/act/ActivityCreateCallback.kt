/*
 * Handles the reply to a create-activity request. Success hides the loading dialog, clears the
 * draft and its baseline JSON, shows a toast and finishes the screen. Failure hides the dialog and
 * passes the error to the proxy's default handling.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 活动创建回调
 */
class ActivityCreateCallback(private val activity: AddOrEditActSimpleActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {
    override fun onHttpSuccess(result: HttpData<Any>) {
        Timber.tag("AddOrEditActSimpleActivity").d("submitActivityRequest: 创建活动请求成功")
        activity.hideLoadingDialog()
        // Passes null as the draft key, where the update callback passes activityId.
        ActCacheManager.clearDraft(null)
        activity.draftBaselineJson = null
        Timber.tag("AddOrEditActSimpleActivity").d("活动创建成功后已清除草稿")
        toast("活动创建成功，等待审核")
        activity.finish()
    }

    override fun onHttpFail(throwable: Throwable) {
        Timber.tag("AddOrEditActSimpleActivity").e(throwable, "submitActivityRequest: 创建活动请求失败")
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
