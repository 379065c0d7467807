/*
 * Carries the same fields as the create request plus the id of the address to change, and targets
 * "address/update". The setters chain on one instance, and build() calls generateSignature once,
 * after them.
 */
package com.cybeto.caihonglvxing.http.api.address

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class UpdateAddressApi : BaseSignedApi() {

    /**
     * Stays null until setId runs. Every other field likewise stays null unless its setter is
     * called.
     */
    private var id: Int? = null
    private var province: String? = null
    private var city: String? = null
    private var district: String? = null
    private var address: String? = null
    private var name: String? = null
    private var phone: String? = null
    private var is_default: Int? = null

    override fun getApi(): String = "address/update"

    fun setId(id: Int) = apply { this.id = id }
    fun setProvince(province: String?) = apply { this.province = province }
    fun setCity(city: String?) = apply { this.city = city }
    fun setDistrict(district: String?) = apply { this.district = district }
    fun setAddress(address: String?) = apply { this.address = address }
    fun setName(name: String?) = apply { this.name = name }
    fun setPhone(phone: String?) = apply { this.phone = phone }
    /**
     * true is stored as 1 and false as 0.
     */
    fun setIsDefault(isDefault: Boolean) = apply { this.is_default = if (isDefault) 1 else 0 }

    fun build(): UpdateAddressApi = apply {
        generateSignature()
    }
}
