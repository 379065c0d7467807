// Stand-in for the uCrop library (not served by any registry), only the members this app calls.
// start() opens UCropActivity, which crops the source image for real (centred, to the aspect ratio
// asked for, scaled down to the maximum size, written in the format and quality of the options) and
// hands the destination back as the result; getOutput()/getError() read the result extras.
package com.yalantis.ucrop

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.result.ActivityResultLauncher

class UCrop private constructor(private val source: Uri, private val destination: Uri) {

    private val intent = Intent()
        .putExtra(EXTRA_INPUT_URI, source)
        .putExtra(EXTRA_OUTPUT_URI, destination)

    fun withAspectRatio(x: Float, y: Float): UCrop = apply {
        intent.putExtra(EXTRA_ASPECT_RATIO_X, x).putExtra(EXTRA_ASPECT_RATIO_Y, y)
    }

    fun withMaxResultSize(width: Int, height: Int): UCrop = apply {
        intent.putExtra(EXTRA_MAX_SIZE_X, width).putExtra(EXTRA_MAX_SIZE_Y, height)
    }

    fun withOptions(options: Options): UCrop = apply {
        intent.putExtra(EXTRA_COMPRESSION_FORMAT, options.format.name).putExtra(EXTRA_COMPRESSION_QUALITY, options.quality)
    }

    fun start(activity: Activity, launcher: ActivityResultLauncher<Intent>) {
        launcher.launch(Intent(intent).setClass(activity, UCropActivity::class.java))
    }

    class Options {
        internal var format: Bitmap.CompressFormat = Bitmap.CompressFormat.JPEG
        internal var quality: Int = 90

        fun setCircleDimmedLayer(isCircle: Boolean) {}

        fun setShowCropGrid(show: Boolean) {}

        fun setCompressionFormat(format: Bitmap.CompressFormat) {
            this.format = format
        }

        fun setCompressionQuality(quality: Int) {
            this.quality = quality
        }
    }

    companion object {
        const val RESULT_ERROR = Activity.RESULT_FIRST_USER + 95

        internal const val EXTRA_INPUT_URI = "com.yalantis.ucrop.InputUri"
        internal const val EXTRA_OUTPUT_URI = "com.yalantis.ucrop.OutputUri"
        internal const val EXTRA_ERROR = "com.yalantis.ucrop.Error"
        internal const val EXTRA_ASPECT_RATIO_X = "com.yalantis.ucrop.AspectRatioX"
        internal const val EXTRA_ASPECT_RATIO_Y = "com.yalantis.ucrop.AspectRatioY"
        internal const val EXTRA_MAX_SIZE_X = "com.yalantis.ucrop.MaxSizeX"
        internal const val EXTRA_MAX_SIZE_Y = "com.yalantis.ucrop.MaxSizeY"
        internal const val EXTRA_COMPRESSION_FORMAT = "com.yalantis.ucrop.CompressionFormatName"
        internal const val EXTRA_COMPRESSION_QUALITY = "com.yalantis.ucrop.CompressionQuality"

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
