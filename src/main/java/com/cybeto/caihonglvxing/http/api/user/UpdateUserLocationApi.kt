/*
 * Holds a longitude and latitude as nullable Floats for a signed request to the
 * user/update_location path, built by chaining the two setters and then build.
 */
package com.cybeto.caihonglvxing.http.api.user

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class UpdateUserLocationApi : BaseSignedApi() {

    /*经度*/
    private var longitude: Float? = null

    /*纬度*/
    private var latitude: Float? = null

    override fun getApi(): String {
        return "user/update_location"
    }

    /**
     * Accepts null, so a coordinate can be reset after being set.
     */
    fun setLongitude(longitude: Float?): UpdateUserLocationApi {
        this.longitude = longitude
        return this
    }

    fun setLatitude(latitude: Float?): UpdateUserLocationApi {
        this.latitude = latitude
        return this
    }

    fun build(): UpdateUserLocationApi {
        generateSignature()
        return this
    }
}
