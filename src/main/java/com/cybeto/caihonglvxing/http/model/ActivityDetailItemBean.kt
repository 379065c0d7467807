/*
 * Serializable detail block whose fields are all nullable with null defaults; the type field is
 * classified only through the three predicates below, which compare it with the companion
 * constants.
 */
package com.cybeto.caihonglvxing.http.model

import java.io.Serializable

/**
 * 活动详情页的详情内容块。
 */
data class ActivityDetailItemBean(
    val id: String? = null,
    val title: String? = null,
    val type: Int? = null, // 0:文字,1:图片,2:视频
    val content: String? = null,
    val caption: String? = null,
    val image_url: String? = null,
    val image: String? = null,
    val image_width: Int? = null,
    val image_height: Int? = null,
    val cover_url: String? = null,
    val video_cover: String? = null,
    val video_url: String? = null,
    val video: String? = null,
    val sort_order: Int? = null,
) : Serializable {
    /**
     * A null type makes all three predicates false, so such a block counts as neither text, image
     * nor video.
     */
    fun isText(): Boolean = type == TYPE_TEXT

    fun isImage(): Boolean = type == TYPE_IMAGE

    fun isVideo(): Boolean = type == TYPE_VIDEO

    /**
     * Any type outside these three values also fails every predicate.
     */
    companion object {
        const val TYPE_TEXT = 0
        const val TYPE_IMAGE = 1
        const val TYPE_VIDEO = 2
    }
}
