// Stand-in for CameraX (androidx.camera, not served by the registry here): a device stand-in with no
// camera behind it; only the members this app calls.
package androidx.camera.core

import java.io.File
import java.util.concurrent.Executor

class ImageCapture private constructor() : UseCase() {

    companion object {
        const val CAPTURE_MODE_MAXIMIZE_QUALITY: Int = 0
    }

    class OutputFileOptions private constructor(val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults

    interface OnImageSavedCallback {
        fun onImageSaved(output: OutputFileResults)
        fun onError(exc: ImageCaptureException)
    }

    /** There is no camera device to take a picture with. */
    fun takePicture(options: OutputFileOptions, executor: Executor, callback: OnImageSavedCallback) {
        executor.execute { callback.onError(ImageCaptureException("no camera device")) }
    }

    class Builder {
        fun setCaptureMode(mode: Int): Builder = this
        fun build(): ImageCapture = ImageCapture()
    }
}
