/*
 * Merchant detail model whose getFullAddress joins the location fields into one display string.
 */
package com.cybeto.caihonglvxing.http.model

/**
 * 商家详情信息
 * */

data class MerchantDetailBean(

    val name: String?,

    val picture: String?,

    val announcement: String?,

    val province: String?,

    val city: String?,

    val district: String?,

    val address: String?,

    val album: List<MerchantAlbum>?
) {

    /**
     * 获取完整地址
     * */
    fun getFullAddress(): String {
        // Non-empty parts are concatenated without separators; e.g. province P, null city,
        // district D, address A gives PDA, and all empty gives an empty string.
        val addressBuilder = StringBuilder()
        if (!province.isNullOrEmpty()) {
            addressBuilder.append(province)
        }
        if (!city.isNullOrEmpty()) {
            addressBuilder.append(city)
        }
        if (!district.isNullOrEmpty()) {
            addressBuilder.append(district)
        }
        if (!address.isNullOrEmpty()) {
            addressBuilder.append(address)
        }
        return addressBuilder.toString()
    }


}
