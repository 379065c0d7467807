/*
 * Request-side detail block: type must be given, text fields default to empty strings and media
 * fields to null.
 */
package com.cybeto.caihonglvxing.http.model

data class ActivityDetailRequestItem(
    val type: Int,
    val title: String = "",
    val content: String = "",
    val caption: String = "",
    val image: String? = null,
    val image_width: Int? = null,
    val image_height: Int? = null,
    val video: String? = null,
    val video_cover: String? = null,
)
