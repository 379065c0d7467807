/*
 * Handles the reply to an update-activity request. It mirrors the create callback, but clears the
 * draft under the activity's id and shows its own toast.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.hjq.http.listener.HttpCallbackProxy
import timber.log.Timber

/**
 * 活动更新回调
 */
class ActivityUpdateCallback(private val activity: AddOrEditActSimpleActivity) : HttpCallbackProxy<HttpData<Any>>(activity) {
    override fun onHttpSuccess(result: HttpData<Any>) {
        Timber.tag("AddOrEditActSimpleActivity").d("submitActivityRequest: 更新活动请求成功")
        activity.hideLoadingDialog()
        // Passes activityId as the draft key, where the create callback passes null.
        ActCacheManager.clearDraft(activity.activityId)
        activity.draftBaselineJson = null
        toast("活动更新成功")
        activity.finish()
    }

    override fun onHttpFail(throwable: Throwable) {
        Timber.tag("AddOrEditActSimpleActivity").e(throwable, "submitActivityRequest: 更新活动请求失败")
        activity.hideLoadingDialog()
        // super still runs after the dialog is hidden, so the proxy's default failure handling is
        // kept.
        super.onHttpFail(throwable)
    }
}
