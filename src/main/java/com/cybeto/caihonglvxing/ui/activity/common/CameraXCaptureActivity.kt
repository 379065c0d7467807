/*
 * Shows a full-screen CameraX viewfinder where a tap takes a photo and a hold records video, then
 * asks the user to confirm or retake before returning the file. The companion start requests
 * camera permission, launches this screen for a result and maps the result code onto an
 * OnCaptureListener. Inside, startCamera obtains the camera provider asynchronously and
 * bindCameraUseCases binds preview, still capture and video capture together. Touch events on the
 * capture button lead to takePhoto or to startRecording and stopRecording, and both paths end in
 * onMediaCaptured. captureMode gates input: close, switch and capture act only in IDLE, and
 * onDestroy deletes a captured file that was never confirmed.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.CountDownTimer
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.Log
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.permission.PermissionDescription
import com.cybeto.caihonglvxing.permission.PermissionInterceptor
import com.hjq.base.BaseActivity
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.base.ktx.startActivityForResult
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.toast.Toaster
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import timber.log.Timber

class CameraXCaptureActivity : AppActivity() {

    companion object {
        /**
         * Result extra keys: the file travels as a Serializable, the video flag as a boolean, and
         * the error text goes with the custom result code -2.
         */
        const val INTENT_KEY_OUT_FILE = "file"
        const val INTENT_KEY_OUT_IS_VIDEO = "is_video"
        const val INTENT_KEY_OUT_ERROR = "error"

        /**
         * Recording cap: the CountDownTimer runs 60 * 1000 ms, and the progress bar max is 60, one
         * step per elapsed second.
         */
        private const val MAX_RECORDING_DURATION_SECONDS = 60
        /**
         * Hold time before the delayed runnable posted on ACTION_DOWN starts recording; releasing
         * earlier removes it and takes a photo instead.
         */
        private const val LONG_PRESS_THRESHOLD_MS = 500L

        @Log
        fun start(activity: BaseActivity, listener: OnCaptureListener?) {
            // Only the camera permission is requested; startRecording never enables audio on the
            // pending recording.
            val permissions = listOf(
                PermissionLists.getCameraPermission()
            )

            // The request callback gets the denied list; when it is empty the screen is launched,
            // otherwise only a toast is shown and the listener gets no call at all.
            XXPermissions.with(activity)
                .permissions(permissions)
                .interceptor(PermissionInterceptor())
                .description(PermissionDescription())
                .unchecked()
                .request { _, deniedList ->
                    if (deniedList.isEmpty()) {
                        // The empty lambda leaves the launch intent without extras; the second
                        // lambda receives the result code and data.
                        activity.startActivityForResult(CameraXCaptureActivity::class.java, {}) { result, data ->
                            when (result) {
                                Activity.RESULT_OK -> {
                                    // A missing extra or a file that no longer exists is reported
                                    // as a cancel rather than a capture.
                                    val file = data?.getSerializableExtra(INTENT_KEY_OUT_FILE) as? File
                                    val isVideo = data?.getBooleanExtra(INTENT_KEY_OUT_IS_VIDEO, false) ?: false
                                    if (file != null && file.exists()) {
                                        listener?.onCaptured(file, isVideo)
                                    } else {
                                        listener?.onCancel()
                                    }
                                }
                                Activity.RESULT_CANCELED -> listener?.onCancel()
                                // Camera initialization error
                                -2 -> {
                                    // Falls back to the generic unknown-error string when the -2
                                    // result carries no error extra.
                                    val error = data?.getStringExtra(INTENT_KEY_OUT_ERROR)
                                        ?: activity.getString(R.string.common_unknown_error)
                                    listener?.onError(error)
                                }
                                else -> listener?.onCancel()
                            }
                        }
                    } else {
                        Toaster.show(R.string.camera_permission_required)
                    }
                }
        }
    }

    /**
     * IDLE means the viewfinder is live; the two captured states mean a file is waiting for
     * confirm or retake.
     */
    private enum class CaptureMode {
        IDLE, PHOTO_CAPTURED, VIDEO_CAPTURED
    }

    private val previewView: PreviewView? by lazyFindViewById(R.id.preview_view)
    private val btnClose: ImageView? by lazyFindViewById(R.id.btn_close)
    private val btnSwitchCamera: ImageView? by lazyFindViewById(R.id.btn_switch_camera)
    private val btnCapture: View? by lazyFindViewById(R.id.btn_capture_container)
    private val captureOuterRing: View? by lazyFindViewById(R.id.capture_outer_ring)
    private val captureInnerCircle: View? by lazyFindViewById(R.id.capture_inner_circle)

    private val btnAlbum: ImageView? by lazyFindViewById(R.id.btn_album)
    private val btnConfirm: ImageView? by lazyFindViewById(R.id.btn_confirm)
    private val btnRetake: ImageView? by lazyFindViewById(R.id.btn_retake)
    private val tvHint: TextView? by lazyFindViewById(R.id.tv_hint)
    private val tvRecordingTime: TextView? by lazyFindViewById(R.id.tv_recording_time)
    private val recordingProgress: ProgressBar? by lazyFindViewById(R.id.recording_progress)

    /**
     * Set once the provider future completes; until then bindCameraUseCases and switchCamera do
     * nothing.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    private var imageCapture: ImageCapture? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    /**
     * Non-null from the moment start() returns until stopRecording, which can be before the Start
     * event arrives.
     */
    private var recording: Recording? = null

    /**
     * Toggled by switchCamera by comparing against the default back-camera constant.
     */
    private var cameraSelector: CameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
    private var captureMode = CaptureMode.IDLE
    /**
     * True only between the Start and Finalize recording events, so it lags behind recording.
     */
    private var isRecording = false

    private var recordingStartTime: Long = 0
    private var recordingTimer: CountDownTimer? = null

    /**
     * The file awaiting confirmation; cleared when confirmed, so the caller owns it, or deleted on
     * retake.
     */
    private var capturedFile: File? = null

    private lateinit var cameraExecutor: ExecutorService

    /**
     * The pending start-recording task posted on the capture button; null when none is scheduled.
     */
    private var longPressRunnable: Runnable? = null

    override fun getLayoutId(): Int = R.layout.activity_camerax_capture

    override fun initView() {
        setupListeners()
    }

    private fun setupListeners() {
        // While a result is being confirmed, close does nothing; the user must confirm or retake
        // first.
        btnClose?.setOnClickListener {
            if (captureMode == CaptureMode.IDLE) {
                setResult(RESULT_CANCELED)
                finish()
            }
        }

        btnSwitchCamera?.setOnClickListener {
            if (captureMode != CaptureMode.IDLE) return@setOnClickListener
            switchCamera()
        }

        btnAlbum?.setOnClickListener {
            Toaster.show("相册功能待实现")
        }

        btnConfirm?.setOnClickListener {
            confirmCapture()
        }

        btnRetake?.setOnClickListener {
            retakeCapture()
        }

        // DOWN, UP and CANCEL are consumed even outside IDLE so they are swallowed there; CANCEL
        // passes wasClick false, so a cancelled gesture can stop a recording but never takes a
        // photo.
        btnCapture?.setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_DOWN -> {
                    if (captureMode != CaptureMode.IDLE) return@setOnTouchListener true
                    onCaptureButtonPressed()
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (captureMode != CaptureMode.IDLE) return@setOnTouchListener true
                    onCaptureButtonReleased(event.action == MotionEvent.ACTION_UP)
                    true
                }
                else -> false
            }
        }
    }

    override fun initData() {
        cameraExecutor = Executors.newSingleThreadExecutor()
        startCamera()
    }

    @SuppressLint("RestrictedApi")
    private fun startCamera() {
        // The listener runs on the main executor, so binding and the error finish happen on the UI
        // thread; a failure returns code -2, which start turns into onError.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            try {
                cameraProvider = cameraProviderFuture.get()
                bindCameraUseCases()
            } catch (e: Exception) {
                Timber.e(e, "相机初始化失败")
                Toaster.show(R.string.camera_init_failed)
                setResult(-2, Intent().putExtra(INTENT_KEY_OUT_ERROR, getString(R.string.camera_init_failed)))
                finish()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun bindCameraUseCases() {
        // Returns silently if the provider is not ready yet.
        val cameraProvider = cameraProvider ?: return

        val preview = Preview.Builder().build()
        preview.setSurfaceProvider(previewView?.surfaceProvider)

        // New use case objects are built on every bind, and unbindAll first detaches the previous
        // set so the new one can be bound to the selected camera.
        imageCapture = ImageCapture.Builder()
            .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
            .build()

        // The recorder asks for HD quality.
        val recorder = Recorder.Builder()
            .setQualitySelector(QualitySelector.from(Quality.HD))
            .build()
        videoCapture = VideoCapture.withOutput(recorder)

        try {
            cameraProvider.unbindAll()
            cameraProvider.bindToLifecycle(
                this,
                cameraSelector,
                preview,
                imageCapture,
                videoCapture
            )
        } catch (e: Exception) {
            // A bind failure is only logged; the screen stays open and the result code is
            // unchanged.
            Timber.e(e, "相机用例绑定失败")
        }
    }

    private fun switchCamera() {
        // Back goes to front; front, or any other selector, goes to back, then everything is
        // rebound.
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_BACK_CAMERA) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }
        bindCameraUseCases()
    }

    /**
     * Example: holding for 600 ms lets the runnable fire at 500 ms and start recording; releasing
     * at 300 ms removes it and the release takes a photo.
     */
    private fun onCaptureButtonPressed() {
        longPressRunnable = Runnable {
            startRecording()
        }
        btnCapture?.postDelayed(longPressRunnable, LONG_PRESS_THRESHOLD_MS)
        animateCaptureButton(true)
    }

    private fun onCaptureButtonReleased(wasClick: Boolean) {
        longPressRunnable?.let {
            btnCapture?.removeCallbacks(it)
            longPressRunnable = null
        }

        // Checks recording as well because isRecording turns true only on the Start event; a
        // release just after start() must still stop.
        if (isRecording || recording != null) {
            stopRecording()
        } else if (wasClick) {
            takePhoto()
        }
        animateCaptureButton(false)
    }

    private fun takePhoto() {
        // Does nothing if the use cases were never bound.
        val imageCapture = imageCapture ?: return

        val file = createMediaFile(false)
        val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()

        // The callback runs on the main thread so it can touch views; on error the mode stays IDLE
        // and the user can shoot again.
        imageCapture.takePicture(
            outputOptions,
            ContextCompat.getMainExecutor(this),
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                    Timber.d("照片已保存: ${file.absolutePath}")
                    onMediaCaptured(file, false)
                }

                override fun onError(exc: ImageCaptureException) {
                    Timber.e(exc, "拍照失败")
                    Toaster.show(R.string.camera_capture_failed)
                }
            }
        )
    }

    @SuppressLint("RestrictedApi", "MissingPermission")
    private fun startRecording() {
        val videoCapture = this.videoCapture ?: return
        // Guards against a second start while a recording is already running.
        if (isRecording) return

        val file = createMediaFile(true)
        val outputOptions = FileOutputOptions.Builder(file).build()

        // The events are delivered on the main executor, so the UI changes below run on the UI
        // thread.
        recording = videoCapture.output
            .prepareRecording(this, outputOptions)
            .start(ContextCompat.getMainExecutor(this)) { event ->
                when (event) {
                    is VideoRecordEvent.Start -> {
                        Timber.d("录像开始")
                        isRecording = true
                        recordingStartTime = System.currentTimeMillis()
                        showRecordingUI()
                        startRecordingTimer()
                    }
                    is VideoRecordEvent.Finalize -> {
                        // A Finalize that arrives after the screen is destroyed deletes the file,
                        // since no one can confirm it.
                        if (isDestroyed) {
                            file.delete()
                        } else if (!event.hasError()) {
                            Timber.d("录像已保存: ${file.absolutePath}")
                            onMediaCaptured(file, true)
                        } else {
                            Timber.e("录像失败: ${event.error}")
                            file.delete()
                            Toaster.show(R.string.camera_recording_failed)
                        }
                        // Reset in every Finalize branch; hideRecordingUI also cancels the
                        // countdown.
                        isRecording = false
                        hideRecordingUI()
                    }
                }
            }
    }

    /**
     * stop() only requests the end; the file is delivered later through the Finalize event.
     * Nulling recording keeps a later release from stopping it twice.
     */
    private fun stopRecording() {
        recording?.stop()
        recording = null
    }

    /**
     * Switches to the confirm state; the capture button is hidden and its touches ignored until
     * retake.
     */
    private fun onMediaCaptured(file: File, isVideo: Boolean) {
        capturedFile = file
        captureMode = if (isVideo) CaptureMode.VIDEO_CAPTURED else CaptureMode.PHOTO_CAPTURED
        showConfirmUI()
    }

    private fun confirmCapture() {
        val file = capturedFile ?: return
        val isVideo = captureMode == CaptureMode.VIDEO_CAPTURED

        val intent = Intent().apply {
            // File is Serializable, which is how start reads it back.
            putExtra(INTENT_KEY_OUT_FILE, file)
            putExtra(INTENT_KEY_OUT_IS_VIDEO, isVideo)
        }
        setResult(RESULT_OK, intent)
        // The confirmed file belongs to the caller now; keep onDestroy from deleting it
        capturedFile = null
        finish()
    }

    private fun retakeCapture() {
        // Deletes the unconfirmed file and returns to IDLE with the capture controls shown again.
        capturedFile?.delete()
        capturedFile = null
        captureMode = CaptureMode.IDLE
        hideConfirmUI()
    }

    private fun createMediaFile(isVideo: Boolean): File {
        // Names are prefix, 8-digit date, underscore, 6-digit time and extension, so each name
        // resolves to the second.
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val prefix = if (isVideo) "VID" else "IMG"
        val extension = if (isVideo) ".mp4" else ".jpg"
        // getExternalFilesDir can return null when external storage is unavailable, so internal
        // filesDir is the fallback.
        val mediaDir = getExternalFilesDir(null) ?: filesDir
        return File(mediaDir, "${prefix}_${timeStamp}${extension}")
    }

    private fun startRecordingTimer() {
        // Cancels any earlier countdown before starting a new one that ticks every 100 ms.
        recordingTimer?.cancel()
        recordingTimer = object : CountDownTimer(
            (MAX_RECORDING_DURATION_SECONDS * 1000L),
            100
        ) {
            override fun onTick(millisUntilFinished: Long) {
                // Example: millisUntilFinished 47300 gives (60000 - 47300) / 1000 = 12 by integer
                // division, shown as 00:12 with progress 12.
                val elapsed = (((MAX_RECORDING_DURATION_SECONDS * 1000L) - millisUntilFinished) / 1000).toInt()
                val minutes = elapsed / 60
                val seconds = elapsed % 60
                tvRecordingTime?.text = String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds)
                recordingProgress?.progress = elapsed
            }

            // At 60 s recording stops; the Finalize event then delivers the file as usual.
            override fun onFinish() {
                Toaster.show(R.string.camera_max_duration_reached)
                stopRecording()
            }
        }.start()
    }

    private fun showRecordingUI() {
        tvRecordingTime?.visibility = View.VISIBLE
        recordingProgress?.visibility = View.VISIBLE
        // The max is in seconds to match the progress values set in onTick.
        recordingProgress?.max = MAX_RECORDING_DURATION_SECONDS
        recordingProgress?.progress = 0
        tvHint?.text = getString(R.string.camera_recording)
        btnSwitchCamera?.visibility = View.GONE
        btnAlbum?.visibility = View.GONE
    }

    private fun hideRecordingUI() {
        recordingTimer?.cancel()
        tvRecordingTime?.visibility = View.GONE
        recordingProgress?.visibility = View.GONE
        tvHint?.text = getString(R.string.camera_hint_tap_photo_hold_video)
        btnSwitchCamera?.visibility = View.VISIBLE
        btnAlbum?.visibility = View.VISIBLE
    }

    /**
     * Hiding the capture button stops any new capture while a result is pending.
     */
    private fun showConfirmUI() {
        btnConfirm?.visibility = View.VISIBLE
        btnRetake?.visibility = View.VISIBLE
        btnAlbum?.visibility = View.GONE
        btnSwitchCamera?.visibility = View.GONE
        tvHint?.visibility = View.GONE
        btnCapture?.visibility = View.GONE
    }

    private fun hideConfirmUI() {
        btnConfirm?.visibility = View.GONE
        btnRetake?.visibility = View.GONE
        btnAlbum?.visibility = View.VISIBLE
        btnSwitchCamera?.visibility = View.VISIBLE
        tvHint?.visibility = View.VISIBLE
        btnCapture?.visibility = View.VISIBLE
    }

    /**
     * Press scales the outer ring from 1 to 1.2 and the inner circle from 1 to 0.8 over 150 ms.
     * Release animates from the current scale back to 1, so a quick tap reverses without a jump.
     */
    private fun animateCaptureButton(isPressed: Boolean) {
        val outerRing = captureOuterRing ?: return
        val innerCircle = captureInnerCircle ?: return

        if (isPressed) {
            val outerScaleX = ObjectAnimator.ofFloat(outerRing, "scaleX", 1f, 1.2f).apply { duration = 150 }
            val outerScaleY = ObjectAnimator.ofFloat(outerRing, "scaleY", 1f, 1.2f).apply { duration = 150 }
            val innerScaleX = ObjectAnimator.ofFloat(innerCircle, "scaleX", 1f, 0.8f).apply { duration = 150 }
            val innerScaleY = ObjectAnimator.ofFloat(innerCircle, "scaleY", 1f, 0.8f).apply { duration = 150 }
            AnimatorSet().apply {
                playTogether(outerScaleX, outerScaleY, innerScaleX, innerScaleY)
                start()
            }
        } else {
            val outerScaleX = ObjectAnimator.ofFloat(outerRing, "scaleX", outerRing.scaleX, 1f).apply { duration = 150 }
            val outerScaleY = ObjectAnimator.ofFloat(outerRing, "scaleY", outerRing.scaleY, 1f).apply { duration = 150 }
            val innerScaleX = ObjectAnimator.ofFloat(innerCircle, "scaleX", innerCircle.scaleX, 1f).apply { duration = 150 }
            val innerScaleY = ObjectAnimator.ofFloat(innerCircle, "scaleY", innerCircle.scaleY, 1f).apply { duration = 150 }
            AnimatorSet().apply {
                playTogether(outerScaleX, outerScaleY, innerScaleX, innerScaleY)
                start()
            }
        }
    }

    /**
     * Stops the timer and any recording, whose Finalize then sees isDestroyed and deletes its
     * file, and deletes an unconfirmed capture; a confirmed one is already null here.
     */
    override fun onDestroy() {
        super.onDestroy()
        cameraExecutor.shutdown()
        recordingTimer?.cancel()
        recording?.stop()
        capturedFile?.let {
            if (captureMode != CaptureMode.IDLE) {
                it.delete()
            }
        }
    }

    /**
     * Result callbacks for start; onCancel has an empty default, so implementers must supply only
     * onCaptured and onError.
     */
    interface OnCaptureListener {
        fun onCaptured(file: File, isVideo: Boolean)
        fun onError(details: String)
        fun onCancel() {}
    }
}
