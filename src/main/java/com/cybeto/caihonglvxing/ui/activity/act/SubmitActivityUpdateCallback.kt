/*
 * Handles the result of submitting edits to an existing activity. On success it deletes that
 * activity's draft, clears the baseline and closes the screen; on failure it only hides the
 * loading dialog.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 文件作用：编辑活动提交回调。
 */
internal class SubmitActivityUpdateCallback(
    private val activity: AddOrEditActActivity
) : HttpCallbackProxy<HttpData<Any>>(activity) {

    override fun onHttpSuccess(result: HttpData<Any>) {
        activity.hideLoadingDialog()
        // The draft is keyed by the edited activity's id, the key LoadActivityDataCallback reads
        // and saves under.
        ActCacheManager.clearDraft(activity.activityId)
        activity.draftBaselineJson = null
        toast("活动更新成功")
        activity.finish()
    }

    override fun onHttpFail(throwable: Throwable) {
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
