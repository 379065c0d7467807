/*
 * Turns local image paths into detail items that carry each image's measured width and height,
 * then appends them to the adapter in path order.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EditActivityDetailActivity.addLocalImages(paths: List<String>) {
    val buildItem: (String) -> ActivityDetailItemBean = { path ->
        val (width, height) = readImageSize(path)
        ActivityDetailItemBean(
            type = 1,
            image_url = path,
            image = path,
            image_width = width,
            image_height = height
        )
    }
    val items = paths.map { buildItem(it) }
    // Sizes are read on the caller's dispatcher, and only the adapter updates switch to the main
    // thread.
    withContext(Dispatchers.Main) {
        items.forEach { adapter.addItem(it) }
    }
}
