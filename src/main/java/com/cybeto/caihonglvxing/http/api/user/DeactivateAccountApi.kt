/*
 * Builds a signed request to user/deactivate; it has no fields, so build only runs
 * generateSignature.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

/**
 * 注销账号
 */
class DeactivateAccountApi : BaseSignedApi() {
    override fun getApi(): String = "user/deactivate"

    fun build(): DeactivateAccountApi {
        generateSignature()
        return this
    }
}
