package com.cybeto.caihonglvxing.http.model

/**
 * 商家相册
 * */
data class MerchantAlbum(
    val id: String?,
    val image_url: String?,
    val width: Float?,
    val height: Float?
)
