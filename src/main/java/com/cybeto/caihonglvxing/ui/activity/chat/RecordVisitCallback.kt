/*
 * Receives the reply to a visit-record request. Success is ignored, and failure is left to the
 * base proxy's default handling.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.http.model.HttpData
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 记录访问回调
 */
class RecordVisitCallback(
    activity: OtherProfileActivity
) : HttpCallbackProxy<HttpData<Void>>(activity) {

    override fun onHttpSuccess(result: HttpData<Void>) {
        // 访问记录成功，无需处理
    }
}
