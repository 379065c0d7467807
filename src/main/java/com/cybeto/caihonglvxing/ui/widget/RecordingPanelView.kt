/*
 * Drives a voice-recording panel through three visual states: idle, recording and recorded. The
 * panel does not record audio itself; it forwards taps on the record, play and send controls to
 * caller-supplied callbacks. The caller is expected to switch states with setRecordingState and
 * setRecordedState and to push elapsed seconds with updateRecordingSeconds. A looping Lottie
 * animation runs only in the recording state and is cancelled and hidden in the others.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.LottieDrawable
import com.cybeto.caihonglvxing.R

/**
 * 录音面板视图，显示录音状态和控制按钮
 */
class RecordingPanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        /**
         * Raw Lottie resource loaded each time recording starts.
         */
        private val RECORDING_ANIMATION = R.raw.voicerecording
    }

    private val btnRecord: FrameLayout
    private val lavRecording: LottieAnimationView
    private val tvHint: TextView
    private val tvTime: TextView
    private val btnPlay: View
    private val tvPlay: TextView
    private val btnSend: View

    /**
     * Callbacks start as null, so taps are ignored until the owner registers handlers; the click
     * lambdas read these fields at tap time.
     */
    private var onRecordClick: (() -> Unit)? = null
    private var onPlayClick: (() -> Unit)? = null
    private var onSendClick: (() -> Unit)? = null

    init {
        orientation = VERTICAL
        LayoutInflater.from(context).inflate(R.layout.panel_chat_recording, this, true)
        btnRecord = findViewById(R.id.btn_record)
        lavRecording = findViewById(R.id.lav_recording)
        tvHint = findViewById(R.id.tv_record_hint)
        tvTime = findViewById(R.id.tv_record_time)
        btnPlay = findViewById(R.id.btn_play_record)
        tvPlay = findViewById(R.id.tv_play_label)
        btnSend = findViewById(R.id.btn_send_audio)

        btnRecord.setOnClickListener { onRecordClick?.invoke() }
        btnPlay.setOnClickListener { onPlayClick?.invoke() }
        btnSend.setOnClickListener { onSendClick?.invoke() }

        // Called last so that all views are already bound, and the panel always starts in idle
        // with the animation hidden.
        setIdleState()
    }

    fun setOnRecordClickListener(listener: (() -> Unit)?) {
        onRecordClick = listener
    }

    fun setOnPlayClickListener(listener: (() -> Unit)?) {
        onPlayClick = listener
    }

    fun setOnSendClickListener(listener: (() -> Unit)?) {
        onSendClick = listener
    }

    /**
     * Hides the timer and the play and send controls, so only the record button and hint stay
     * visible.
     */
    fun setIdleState() {
        tvHint.text = "点击录音"
        tvTime.visibility = View.GONE
        btnPlay.visibility = View.GONE
        tvPlay.visibility = View.GONE
        btnSend.visibility = View.GONE
        stopRecordingAnimation()
    }

    /**
     * Passing false is the same as calling setIdleState.
     */
    fun setRecordingState(isRecording: Boolean) {
        if (isRecording) {
            tvHint.text = "点击停止录音"
            tvTime.visibility = View.VISIBLE
            // The timer restarts at "0s" on every new recording; later ticks come only through
            // updateRecordingSeconds.
            tvTime.text = "0s"
            btnPlay.visibility = View.GONE
            tvPlay.visibility = View.GONE
            btnSend.visibility = View.GONE
            startAnimation(RECORDING_ANIMATION)
        } else {
            setIdleState()
        }
    }

    /**
     * Shows the play and send controls and stops the animation; the hint now offers to re-record.
     */
    fun setRecordedState(duration: Int) {
        tvHint.text = "重新录音"
        tvTime.visibility = View.GONE
        tvTime.text = "${duration}s"
        btnPlay.visibility = View.VISIBLE
        tvPlay.visibility = View.VISIBLE
        btnSend.visibility = View.VISIBLE
        stopRecordingAnimation()
    }

    /**
     * Changes only the text, not visibility, so the value is seen only while the timer is shown in
     * the recording state; for example, 5 becomes "5s".
     */
    fun updateRecordingSeconds(seconds: Int) {
        tvTime.text = "${seconds}s"
    }

    private fun startAnimation(rawRes: Int) {
        lavRecording.setAnimation(rawRes)
        // INFINITE keeps the animation looping until stopRecordingAnimation cancels it.
        lavRecording.repeatCount = LottieDrawable.INFINITE
        lavRecording.visibility = View.VISIBLE
        lavRecording.playAnimation()
    }

    private fun stopRecordingAnimation() {
        // The animation is cancelled before the view is hidden, so it does not keep running
        // unseen.
        lavRecording.cancelAnimation()
        lavRecording.visibility = View.GONE
    }
}
