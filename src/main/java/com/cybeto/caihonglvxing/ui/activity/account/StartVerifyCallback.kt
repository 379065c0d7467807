/*
 * Receives the face SDK result. Only code 1000 makes AuthActivity check the result on the server
 * with the same certifyId. A null response or any other code shows a failure toast.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import com.alipay.face.api.ZIMCallback
import com.alipay.face.api.ZIMResponse
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.ktx.toast

/**
 * 人脸识别回调
 */
internal class StartVerifyCallback(
    private val activity: AuthActivity,
    private val certifyId: String,
) : ZIMCallback {

    override fun response(response: ZIMResponse?): Boolean {
        if (response != null && response.code == 1000) {
            // 人脸检测成功
            activity.checkVerifyResult(certifyId)
        } else {
            // 检测失败
            toast(R.string.auth_verify_failed)
        }

        return true
    }
}
