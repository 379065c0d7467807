/*
 * Receives image-picker results for the activity editor. It appends at most remainingSlots paths
 * to both activityImages and the image adapter, then updates the count and saves the draft.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.cybeto.caihonglvxing.ui.activity.common.ImageSelectActivity

/**
 * 图片管理监听器
 */
class ManageImagesListener(
    private val remainingSlots: Int,
    private val activity: AddOrEditActSimpleActivity
) : ImageSelectActivity.OnImageSelectListener {
    override fun onSelected(data: MutableList<String>) {
        val newImages = data.take(remainingSlots)
        activity.activityImages.addAll(newImages)
        activity.imageAdapter.addImages(newImages)
        activity.updateImageCount()
        activity.saveDraftIfChanged()
    }

    override fun onCancel() {
        // Do nothing on cancel
    }
}
