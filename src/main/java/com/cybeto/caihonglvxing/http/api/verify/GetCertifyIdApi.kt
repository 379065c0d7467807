/*
 * Gathers client and identity fields for a signed request to verify/get_certify_id through chained
 * setters, ending with build, which runs generateSignature and returns the same instance.
 */
package com.cybeto.caihonglvxing.http.api.verify

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//人脸识别-获取人脸识别口令
//此API可以获取人脸识别Id
class GetCertifyIdApi : BaseSignedApi() {
    /**
     * Shape of the reply: a single certify_id string, the same kind of value that
     * CheckVerifyResultApi.setCertifyId accepts.
     */
    data class Bean(val certify_id: String)

    /**客户端类型*/
    private var model: String? = null

    /**用户真实姓名*/
    private var cert_name: String? = null

    /**身份证号*/
    private var cert_no: String? = null

    /**元信息*/
    private var meta_info: String? = null

    override fun getApi(): String {
        return "verify/get_certify_id"
    }

    fun setModel(model: String): GetCertifyIdApi {
        this.model = model
        return this
    }

    fun setCertName(certName: String): GetCertifyIdApi {
        this.cert_name = certName
        return this
    }

    fun setCertNo(certNo: String): GetCertifyIdApi {
        this.cert_no = certNo
        return this
    }

    fun setMetaInfo(metaInfo: String): GetCertifyIdApi {
        this.meta_info = metaInfo
        return this
    }

    fun build(): GetCertifyIdApi {
        generateSignature()
        return this
    }

}
