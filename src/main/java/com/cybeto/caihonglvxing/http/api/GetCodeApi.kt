/*
 * Asks the server to send an SMS verification code for a phone number and a scene number. Each
 * setter signs again, so the last setter call decides what the signature covers.
 */
package com.cybeto.caihonglvxing.http.api

class GetCodeApi : BaseSignedApi() {
    private var phone: String? = null
    private var scene: Int? = null // 验证码用途

    fun setPhone(phone: String?): GetCodeApi {
        this.phone = phone
        generateSignature()
        return this
    }

    fun setScene(scene: Int?): GetCodeApi {
        this.scene = scene
        generateSignature()
        return this
    }

    override fun getApi(): String {
        return getUrlByDate()
    }

    companion object {
        private val URL_ARRAY = arrayOf(
            "base/send_sms_code"
        )

        /**
         * No date is read here: this returns the only element of URL_ARRAY, index 0.
         */
        private fun getUrlByDate(): String {
            return URL_ARRAY[0]
        }
    }
}
