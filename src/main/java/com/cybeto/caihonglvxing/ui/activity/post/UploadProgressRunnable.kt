/*
 * Runnable that writes an upload fraction into the activity's loading dialog as a percentage.
 */
package com.cybeto.caihonglvxing.ui.activity.post

class UploadProgressRunnable(
    private val activity: AddPostActivity,
    private val percent: Double
) : Runnable {
    override fun run() {
        // Truncates toward zero, so 0.999 shows 99%.
        activity.updateLoadingDialog("正在发布(${(percent * 100).toInt()}%)")
    }
}
