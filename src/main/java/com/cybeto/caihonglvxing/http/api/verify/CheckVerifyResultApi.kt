/*
 * Carries one certify_id for a signed request to verify/check_verify_result; set it with
 * setCertifyId, then call build, which runs generateSignature and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.verify

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//人脸识别-查询人脸识别口令结果
//此API用于查询人脸识别结果。
class CheckVerifyResultApi : BaseSignedApi() {

    /**人脸认证ID */
    private var certify_id: String? = null

    override fun getApi(): String {
        return "verify/check_verify_result"
    }

    fun setCertifyId(certifyId: String): CheckVerifyResultApi {
        this.certify_id = certifyId
        return this
    }


    fun build(): CheckVerifyResultApi {
        generateSignature()
        return this
    }


}
