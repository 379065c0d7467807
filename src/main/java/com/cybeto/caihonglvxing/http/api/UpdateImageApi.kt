/*
 * Unsigned request that holds one image File for the update/image path; setImage stores it and
 * returns this.
 */
package com.cybeto.caihonglvxing.http.api

import com.hjq.http.config.IRequestApi
import java.io.File

/**
 * 上传图片
 */
class UpdateImageApi : IRequestApi {
    private var image: File? = null

    override fun getApi(): String {
        return "update/image"
    }

    fun setImage(image: File?): UpdateImageApi {
        this.image = image
        return this
    }
}
