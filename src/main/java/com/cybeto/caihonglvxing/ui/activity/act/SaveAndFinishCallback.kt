/*
 * Handles the save request's HTTP outcome for the edit screen. On success it closes the screen
 * with RESULT_OK. On failure it hides the dialog and leaves the rest to the proxy's default
 * handling.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.content.Intent
import com.google.gson.Gson
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

class SaveAndFinishCallback(
    val activity: EditActivityDetailActivity,
    private val uploadedDetails: List<ActivityDetailItemBean>
) : HttpCallbackProxy<HttpData<Any?>>(activity) {
    override fun onHttpSuccess(result: HttpData<Any?>) {
        activity.hideLoadingDialog()
        val intent = Intent()
        // The server's result body is ignored; the caller gets the list given at construction, as
        // JSON under "result_details".
        intent.putExtra("result_details", Gson().toJson(uploadedDetails))
        activity.setResult(android.app.Activity.RESULT_OK, intent)
        activity.finish()
    }

    override fun onHttpFail(throwable: Throwable) {
        activity.hideLoadingDialog()
        super.onHttpFail(throwable)
    }
}
