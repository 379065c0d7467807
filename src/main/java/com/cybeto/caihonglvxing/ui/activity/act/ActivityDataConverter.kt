/*
 * Converts between the server's detail list and the editor's format of one text plus a list of
 * image URLs. Parsing keeps text only from the first item and keeps every image item. Converting
 * back emits at most one text item first, then one image item per non-empty URL. Image sizes come
 * from local file bounds, or from the original list for http(s) URLs. Text items after the first
 * are therefore lost in a round trip.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

/**
 * 活动数据转换工具
 *
 * 服务端的 detail_arr（List<ActivityDetailItemBean>）←→ 本地编辑器（纯文本 + 图片 URL 列表）。
 * 仅处理 content / image 两种类型。
 */
object ActivityDataConverter {

    /**
     * 从 detail_arr 提取纯文本（仅第一条 content）和图片 URL 列表。
     */
    fun parseFromDetailArr(details: List<ActivityDetailItemBean>): SimplifiedDetail {
        val imageUrls = mutableListOf<String>()
        var content = ""
        // For example, [text "a", image "x", text "b"] gives content "a" and URLs ["x"]. [image
        // "x", text "b"] gives content "" and URLs ["x"].
        details.forEachIndexed { index, detail ->
            val type = detail.type
            when {
                // 仅第一项为 content 时作为纯文本
                index == 0 && type == 0 -> content = detail.content ?: ""
                type == 1 -> {
                    // `image_url` takes priority over `image`; if both are null or empty, the item
                    // is skipped.
                    val imageUrl = detail.image_url ?: detail.image
                    if (!imageUrl.isNullOrEmpty()) imageUrls.add(imageUrl)
                }
            }
        }
        return SimplifiedDetail(content, imageUrls)
    }

    /**
     * 判断字符串是否为远程 URL。
     */
    private fun isRemoteUrl(value: String): Boolean {
        // This is a case-sensitive prefix check; any other string is treated as a local file path.
        return value.startsWith("http://") || value.startsWith("https://")
    }

    /**
     * 把本地编辑器的纯文本 + 图片 URL 列表转成 detail_arr。
     *
     * originalDetails: 原有的 detail_arr，用于查找远程图片的尺寸（可为空）。
     */
    fun convertToDetailArr(
        content: String,
        imageUrls: List<String>,
        originalDetails: List<ActivityDetailItemBean> = emptyList()
    ): List<ActivityDetailItemBean> {
        val detailArr = mutableListOf<ActivityDetailItemBean>()

        // Empty content adds no text item, so the result can hold only images or be empty.
        if (content.isNotEmpty()) {
            detailArr.add(
                ActivityDetailItemBean(
                    type = 0,
                    content = content
                )
            )
        }

        // URL order is kept; empty strings are skipped.
        imageUrls.forEach { imageUrl ->
            if (imageUrl.isNotEmpty()) {
                // 提取本地图片尺寸（远程 URL 从原始数据获取）
                var imageWidth: Int? = null
                var imageHeight: Int? = null
                if (!isRemoteUrl(imageUrl)) {
                    try {
                        val imgFile = java.io.File(imageUrl)
                        // A missing file leaves both sizes null.
                        if (imgFile.exists()) {
                            // `inJustDecodeBounds` reads only the dimensions without loading
                            // pixels; on a decode error `BitmapFactory` sets the sizes to -1.
                            val options = android.graphics.BitmapFactory.Options().apply { inJustDecodeBounds = true }
                            android.graphics.BitmapFactory.decodeFile(imageUrl, options)
                            imageWidth = options.outWidth
                            imageHeight = options.outHeight
                            android.util.Log.d("ActivityDataConverter", "本地图片尺寸: $imageUrl, 宽度=$imageWidth, 高度=$imageHeight")
                        }
                    } catch (e: Exception) {
                        android.util.Log.e("ActivityDataConverter", "获取本地图片尺寸失败: $imageUrl", e)
                    }
                } else {
                    // 远程 URL：从原始数据查找尺寸
                    val originalDetail = findOriginalImageDetailItemInList(imageUrl, originalDetails)
                    imageWidth = originalDetail?.image_width
                    imageHeight = originalDetail?.image_height
                    android.util.Log.d("ActivityDataConverter", "网络图片尺寸: $imageUrl, 宽度=$imageWidth, 高度=$imageHeight")
                }

                // Both URL fields hold the same value, so `parseFromDetailArr` and the lookup
                // match whichever field they read.
                detailArr.add(
                    ActivityDetailItemBean(
                        type = 1,
                        image_url = imageUrl,
                        image = imageUrl,
                        image_width = imageWidth,
                        image_height = imageHeight
                    )
                )
            }
        }

        return detailArr
    }

    private fun findOriginalImageDetailItemInList(
        imageUrl: String,
        originalDetails: List<ActivityDetailItemBean>
    ): ActivityDetailItemBean? {
        // `find` returns the first match, so if the original list has duplicate images, the first
        // one's size wins.
        return originalDetails.find {
            it.type == 1 && (it.image == imageUrl || it.image_url == imageUrl)
        }
    }

    /** 本地编辑器数据格式：第一项纯文本 + 所有图片 URL */
    data class SimplifiedDetail(
        val content: String,
        val imageUrls: List<String>
    )
}
