// Stand-in for the uCrop library (not served by any registry), only the members this app calls.
// This build has no crop screen: start() throws ActivityNotFoundException, so the caller's
// "cannot start cropping" path runs. getOutput()/getError() read the result extras of an Intent.
package com.yalantis.ucrop

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

class UCrop private constructor(private val source: Uri, private val destination: Uri) {

    fun withAspectRatio(x: Float, y: Float): UCrop = this

    fun withMaxResultSize(width: Int, height: Int): UCrop = this

    fun withOptions(options: Options): UCrop = this

    fun start(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        throw ActivityNotFoundException("图片裁剪在此版本中不可用")
    }

    class Options {
        fun setCircleDimmedLayer(isCircle: Boolean) {}

        fun setShowCropGrid(show: Boolean) {}

        fun setCompressionFormat(format: Bitmap.CompressFormat) {}

        fun setCompressionQuality(quality: Int) {}
    }

    companion object {
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 95

        private const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        private const val EXTRA_ERROR = "com.yalantis.ucrop.Error"

        @JvmStatic
        fun of(source: Uri, destination: Uri): UCrop = UCrop(source, destination)

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getOutput(intent: Intent): Uri? = intent.getParcelableExtra(EXTRA_OUTPUT_URI)

        @JvmStatic
        @Suppress("DEPRECATION")
        fun getError(intent: Intent): Throwable? = intent.getSerializableExtra(EXTRA_ERROR) as? Throwable
    }
}
