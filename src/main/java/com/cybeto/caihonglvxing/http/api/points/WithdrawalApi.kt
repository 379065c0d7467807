/*
 * Builds a signed request to points/withdrawal that carries a points value, an Ali account and a
 * name. Each setter returns the same instance so that calls chain, and build calls
 * generateSignature and returns that instance.
 */
package com.cybeto.caihonglvxing.http.api.points

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

//积分取现
class WithdrawalApi : BaseSignedApi() {

    /**
     * All three stay null until their setters run, and build does not check them.
     */
    private var value: Int? = null
    private var ali_account: String? = null
    private var name: String? = null

    override fun getApi(): String {
        return "points/withdrawal"
    }

    fun setValue(value: Int): WithdrawalApi {
        this.value = value
        return this
    }

    fun setAliAccount(aliAccount: String): WithdrawalApi {
        this.ali_account = aliAccount
        return this
    }

    fun setName(name: String): WithdrawalApi {
        this.name = name
        return this
    }

    fun build(): WithdrawalApi {
        generateSignature()
        return this
    }

}
