/*
 * QQ binding request; setOpenId stores the value and signs at once, with the field name open_id as
 * the signed key.
 */
package com.cybeto.caihonglvxing.http.api

/**
 * 绑定QQ
 */
class BindQQApi : BaseSignedApi() {
    private var open_id: String? = null

    override fun getApi(): String {
        return "base/bind_qq"
    }

    fun setOpenId(openId: String?): BindQQApi {
        open_id = openId
        generateSignature()
        return this
    }
}
