/*
 * Holds the fields for a new address sent to "address/create". Each setter stores a value and
 * returns the same instance, so calls can be chained. generateSignature is called only in build(),
 * after whichever setters have run.
 */
package com.cybeto.caihonglvxing.http.api.address

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class CreateAddressApi : BaseSignedApi() {

    private var province: String? = null
    private var city: String? = null
    private var district: String? = null
    private var address: String? = null
    private var name: String? = null
    private var phone: String? = null
    private var is_default: Int? = null

    override fun getApi(): String = "address/create"

    fun setProvince(province: String?) = apply { this.province = province }
    fun setCity(city: String?) = apply { this.city = city }
    fun setDistrict(district: String?) = apply { this.district = district }
    fun setAddress(address: String?) = apply { this.address = address }
    fun setName(name: String?) = apply { this.name = name }
    fun setPhone(phone: String?) = apply { this.phone = phone }
    /**
     * is_default stays null unless this runs. true is stored as 1 and false as 0.
     */
    fun setIsDefault(isDefault: Boolean) = apply { this.is_default = if (isDefault) 1 else 0 }

    fun build(): CreateAddressApi = apply {
        generateSignature()
    }
}
