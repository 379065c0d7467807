/*
 * Handles the server's reply after a face scan is checked. On success it shows a finish tip for
 * 2000 ms, and after that dialog is dismissed it opens HomeActivity on HomeMineFragment. On
 * failure AuthActivity first gets the chance to handle verify-limit errors.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.dialog.common.TipsDialog
import com.cybeto.caihonglvxing.ui.fragment.home.HomeMineFragment
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 校验结果
 */
internal class CheckVerifyResultCallback(private val activity: AuthActivity) :
    HttpCallbackProxy<HttpData<Any>>(activity) {

    /**
     * The payload is not read; any successful reply counts as passed.
     */
    override fun onHttpSuccess(result: HttpData<Any>) {
        TipsDialog.Builder(activity)
            .setIcon(TipsDialog.ICON_FINISH)
            .setMessage(R.string.auth_success)
            .setDuration(2000)
            .addOnDismissListener {
                HomeActivity.start(activity, HomeMineFragment::class.java)
                // Runs after the home screen is started, so the verification screens below it in
                // this task close and back does not return to them.
                activity.finishAffinity()
            }
            .show()
    }

    override fun onHttpFail(throwable: Throwable) {
        // 认证受限错误已由页面处理时不再交给父类
        if (activity.handleVerifyLimitError(throwable)) {
            return
        }
        super.onHttpFail(throwable)
    }
}
