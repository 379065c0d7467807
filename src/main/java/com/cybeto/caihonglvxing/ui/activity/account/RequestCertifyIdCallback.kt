/*
 * Takes the certify ID from GetCertifyIdApi and passes it to AuthActivity.startVerify to begin the
 * face scan. Failures go to AuthActivity's limit check before the default handling.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.api.verify.GetCertifyIdApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 获取认证 ID
 */
internal class RequestCertifyIdCallback(private val activity: AuthActivity) :
    HttpCallbackProxy<HttpData<GetCertifyIdApi.Bean>>(activity) {

    override fun onHttpSuccess(result: HttpData<GetCertifyIdApi.Bean>) {
        // A null data, a null certify_id and an empty string all end up empty, so one check covers
        // all three.
        val certifyId = result.data?.certify_id.orEmpty()
        if (certifyId.isEmpty()) {
            toast(R.string.auth_certify_id_error)
            // Stops here, so the face scan never starts without an ID.
            return
        }
        activity.startVerify(certifyId)
    }

    override fun onHttpFail(throwable: Throwable) {
        // 认证受限错误已由页面处理时不再交给父类
        if (activity.handleVerifyLimitError(throwable)) {
            return
        }
        super.onHttpFail(throwable)
    }
}
