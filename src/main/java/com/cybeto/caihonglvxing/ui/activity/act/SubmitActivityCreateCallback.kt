/*
 * Handles the result of submitting a new activity. On success it hides the loading dialog, deletes
 * the new-activity draft, clears the baseline, reports that the activity awaits review and closes
 * the screen.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 文件作用：提交活动创建回调。
 */
internal class SubmitActivityCreateCallback(
    private val activity: AddOrEditActActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        activity.hideLoadingDialog()
        // The null key is the same one restoreDraftFromCache saves new-activity drafts under.
        ActCacheManager.clearDraft(null)
        activity.draftBaselineJson = null
        toast("活动创建成功，等待审核")
        activity.finish()
    }

    override fun onHttpFail(throwable: Throwable) {
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
