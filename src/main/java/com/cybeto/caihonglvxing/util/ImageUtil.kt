package com.cybeto.caihonglvxing.util

/**
 * 七牛图片缩略图地址（imageView2 处理参数）。Local paths are returned unchanged.
 */
object ImageUtil {

    private const val DEFAULT_THUMBNAIL_WIDTH = 240

    fun thumbnailImageUrl(url: String): String = thumbnailImageUrlWithWidth(url, DEFAULT_THUMBNAIL_WIDTH)

    fun thumbnailImageUrlWithWidth(url: String, width: Int): String {
        // URLs that already carry a query (processing or signing) are left as they are.
        if (!url.startsWith("http") || url.contains("?")) return url
        return "$url?imageView2/2/w/$width"
    }
}
