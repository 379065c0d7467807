/*
 * Builds all of its child views in code over a VideoView and keeps playback, progress display and
 * controls in step through a few flags. A main-thread Handler re-posts refreshRunnable every
 * REFRESH_TIME while the video plays, to move the seek bar and time label. start, the prepared
 * callback and the end of a seek-bar drag post it; pause, completion, error and the start of a
 * seek-bar drag remove it. Touches go through a GestureDetector whose scroll callback picks one
 * adjustment mode per drag, and onTouchEvent applies a pending seek when the finger lifts. A
 * LifecycleOwner, when set, pauses, resumes and releases the player.
 */
package com.cybeto.caihonglvxing.widget

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.media.AudioManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.TypedValue
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.content.res.AppCompatResources
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.Locale
import kotlin.math.abs

/**
 *    desc   : 视频播放控件
 *
 * A VideoView with a top bar (back, title, delete, download), a centre play button, a lock button
 * and a bottom progress bar. A tap shows or hides the controls; with gestures on, a horizontal drag
 * seeks, a vertical drag on the right half changes the volume and on the left half the brightness.
 */
class PlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), SeekBar.OnSeekBarChangeListener {

    companion object {
        /** 进度刷新间隔 */
        private const val REFRESH_TIME = 500L
    }

    /**
     * Child views are created here rather than inflated. init adds them to this FrameLayout in
     * drawing order, so the VideoView sits beneath the overlays.
     */
    private val videoView: VideoView = VideoView(context)
    private val topLayout: LinearLayout = LinearLayout(context)
    private val backView: ImageView = ImageView(context)
    private val titleView: TextView = TextView(context)
    private val deleteView: TextView = TextView(context)
    private val downloadView: TextView = TextView(context)
    private val playView: ImageView = ImageView(context)
    private val lockView: ImageView = ImageView(context)
    private val bottomLayout: LinearLayout = LinearLayout(context)
    private val playTimeView: TextView = TextView(context)
    private val progressView: SeekBar = SeekBar(context)
    private val totalTimeView: TextView = TextView(context)

    /**
     * Bound to the main looper so progress updates touch views on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val gestureDetector: GestureDetector

    private var listener: OnPlayListener? = null
    private var deleteListener: (() -> Unit)? = null
    private var downloadListener: (() -> Unit)? = null
    private var lifecycleOwner: LifecycleOwner? = null

    /**
     * gestureEnabled gates drag adjustments only; taps toggle the controls regardless. prepared is
     * set by the prepared callback, cleared by setVideoSource, and guards every seek and progress
     * read. resumePlay remembers across ON_PAUSE whether to continue on ON_RESUME.
     */
    private var gestureEnabled = false
    private var locked = false
    private var controlsShown = true
    private var prepared = false
    private var resumePlay = false

    /** 手势调节：0 未定，1 进度，2 音量，3 亮度 */
    private var adjustMode = 0
    /**
     * Values captured at the start of a drag; each move is applied relative to them, not to the
     * previous move, so rounding does not accumulate.
     */
    private var adjustStartPosition = 0
    private var adjustStartVolume = 0
    private var adjustStartBrightness = 0.5f

    private val lifecycleObserver = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_PAUSE -> {
                // isPlaying is read before pause, so the recorded state is the one in effect when
                // the owner paused.
                resumePlay = isPlaying()
                pause()
            }
            Lifecycle.Event.ON_RESUME -> if (resumePlay) start()
            Lifecycle.Event.ON_DESTROY -> onDestroy()
            else -> {}
        }
    }

    /**
     * Re-posts itself only while the video is playing, so the loop ends on its own once playback
     * stops. Callers remove any pending copy before posting, so only one loop runs.
     */
    private val refreshRunnable: Runnable = object : Runnable {
        override fun run() {
            updateProgress()
            listener?.onPlayProgress(this@PlayerView)
            if (videoView.isPlaying) {
                handler.postDelayed(this, REFRESH_TIME)
            }
        }
    }

    init {
        setBackgroundColor(Color.BLACK)
        addView(videoView, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER))

        val padding = dp(12f)
        topLayout.orientation = LinearLayout.HORIZONTAL
        topLayout.gravity = Gravity.CENTER_VERTICAL
        // 0x66000000 is black at about 40% alpha, a translucent strip over the video.
        topLayout.setBackgroundColor(0x66000000)
        topLayout.setPadding(padding, padding, padding, padding)
        backView.setImageDrawable(AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material))
        backView.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        topLayout.addView(backView, LinearLayout.LayoutParams(dp(28f), dp(28f)))
        titleView.setTextColor(Color.WHITE)
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        titleView.maxLines = 1
        titleView.setPadding(padding, 0, padding, 0)
        topLayout.addView(titleView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        // Delete and download start hidden; showDeleteButton and showDownloadButton reveal them.
        for ((view, text) in listOf(deleteView to "删除", downloadView to "下载")) {
            view.text = text
            view.setTextColor(Color.WHITE)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            view.setPadding(padding, 0, 0, 0)
            view.visibility = View.GONE
            topLayout.addView(view, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        }
        addView(topLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))

        playView.setImageResource(android.R.drawable.ic_media_play)
        addView(playView, LayoutParams(dp(64f), dp(64f), Gravity.CENTER))

        lockView.setImageResource(android.R.drawable.ic_lock_idle_lock)
        lockView.setPadding(padding, padding, padding, padding)
        addView(lockView, LayoutParams(dp(48f), dp(48f), Gravity.START or Gravity.CENTER_VERTICAL))

        bottomLayout.orientation = LinearLayout.HORIZONTAL
        bottomLayout.gravity = Gravity.CENTER_VERTICAL
        bottomLayout.setBackgroundColor(0x66000000)
        bottomLayout.setPadding(padding, padding, padding, padding)
        for (view in listOf(playTimeView, totalTimeView)) {
            view.setTextColor(Color.WHITE)
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
            view.text = formatTime(0)
        }
        bottomLayout.addView(playTimeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        bottomLayout.addView(progressView, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        bottomLayout.addView(totalTimeView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        addView(bottomLayout, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))

        progressView.setOnSeekBarChangeListener(this)
        backView.setOnClickListener { listener?.onClickBack(this) }
        // listener?.onClickPlay returns null only when no listener is set, so togglePlay runs only
        // then. With a listener, its onClickPlay runs instead, and the same holds for the lock
        // button below.
        playView.setOnClickListener { listener?.onClickPlay(this) ?: togglePlay() }
        lockView.setOnClickListener { listener?.onClickLock(this) ?: toggleLock() }
        deleteView.setOnClickListener { deleteListener?.invoke() }
        downloadView.setOnClickListener { downloadListener?.invoke() }

        videoView.setOnPreparedListener {
            prepared = true
            // VideoView reports -1 when the duration is unknown, so max is floored at 0.
            progressView.max = videoView.duration.coerceAtLeast(0)
            totalTimeView.text = formatTime(videoView.duration)
            handler.removeCallbacks(refreshRunnable)
            // Posting once here shows the starting position before start() is called. The runnable
            // stops re-posting if the video is not yet playing.
            handler.post(refreshRunnable)
        }
        videoView.setOnCompletionListener {
            handler.removeCallbacks(refreshRunnable)
            updateProgress()
            playView.setImageResource(android.R.drawable.ic_media_play)
            // Controls reappear at the end so the play button can be reached again.
            showControls(true)
            listener?.onPlayEnd(this)
        }
        videoView.setOnErrorListener { _, what, extra ->
            handler.removeCallbacks(refreshRunnable)
            playView.setImageResource(android.R.drawable.ic_media_play)
            // The listener's return value says whether the error was handled. With no listener,
            // false is returned and the VideoView handles the error itself.
            listener?.onPlayError(this, what, extra) ?: false
        }

        gestureDetector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
            // Returning true from onDown lets the detector deliver the later scroll and tap
            // events. The mode is reset so each drag picks a new one.
            override fun onDown(e: MotionEvent): Boolean {
                adjustMode = 0
                return true
            }

            override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
                showControls(!controlsShown)
                return true
            }

            override fun onScroll(e1: MotionEvent?, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
                // Returning false while locked or with gestures off leaves the drag unused; e1 can
                // be null when the detector did not see the down event.
                if (!gestureEnabled || locked || e1 == null) {
                    return false
                }
                onAdjust(e1, e2)
                return true
            }
        })
    }

    /**
     * 设置生命周期所有者：暂停时暂停播放，恢复时继续，销毁时释放
     */
    fun setLifecycleOwner(owner: LifecycleOwner) {
        // The previous owner is detached first, so a lifecycle change never reaches the observer
        // through two owners.
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = owner
        owner.lifecycle.addObserver(lifecycleObserver)
    }

    fun setOnPlayListener(listener: OnPlayListener?) {
        this.listener = listener
    }

    fun setOnDeleteClickListener(listener: () -> Unit) {
        deleteListener = listener
    }

    fun setOnDownloadClickListener(listener: () -> Unit) {
        downloadListener = listener
    }

    fun showDeleteButton(show: Boolean) {
        deleteView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun showDownloadButton(show: Boolean) {
        downloadView.visibility = if (show) View.VISIBLE else View.GONE
    }

    fun setVideoTitle(title: String) {
        titleView.text = title
    }

    /**
     * 设置视频源（本地路径或网络地址）
     */
    fun setVideoSource(source: String) {
        prepared = false
        // A value containing a scheme goes through setVideoURI; anything else is treated as a file
        // path, e.g. /sdcard/a.mp4.
        if (source.contains("://")) {
            videoView.setVideoURI(Uri.parse(source))
        } else {
            videoView.setVideoPath(source)
        }
    }

    fun setGestureEnabled(enabled: Boolean) {
        gestureEnabled = enabled
    }

    /**
     * 开始（继续）播放
     */
    fun start() {
        videoView.start()
        // No check on prepared is needed here; VideoView defers the start until preparation
        // finishes.
        playView.setImageResource(android.R.drawable.ic_media_pause)
        handler.removeCallbacks(refreshRunnable)
        handler.post(refreshRunnable)
        listener?.onPlayStart(this)
    }

    /**
     * 暂停播放
     */
    fun pause() {
        videoView.pause()
        playView.setImageResource(android.R.drawable.ic_media_play)
        handler.removeCallbacks(refreshRunnable)
    }

    fun isPlaying(): Boolean = videoView.isPlaying

    fun isLock(): Boolean = locked

    /**
     * 锁定：隐藏控制栏并停用手势
     */
    fun lock() {
        locked = true
        lockView.setImageResource(android.R.drawable.ic_lock_lock)
        showControls(false)
    }

    fun unlock() {
        locked = false
        lockView.setImageResource(android.R.drawable.ic_lock_idle_lock)
        showControls(true)
    }

    /**
     * 释放播放器
     */
    fun onDestroy() {
        // Removes every pending callback, including the refresh loop, before stopping playback, so
        // no later update reads the released player.
        handler.removeCallbacksAndMessages(null)
        videoView.stopPlayback()
        lifecycleOwner?.lifecycle?.removeObserver(lifecycleObserver)
        lifecycleOwner = null
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event is fed to the detector, and the method always returns true, so a gesture
        // that reaches this view is consumed here.
        gestureDetector.onTouchEvent(event)
        if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
            // During a seek drag only the seek bar moves while the finger is down. The real seek
            // happens once on release, and only after preparation.
            if (adjustMode == 1 && prepared) {
                videoView.seekTo(progressView.progress)
            }
            adjustMode = 0
        }
        return true
    }

    private fun togglePlay() {
        if (isPlaying()) pause() else start()
    }

    private fun toggleLock() {
        if (locked) unlock() else lock()
    }

    private fun showControls(show: Boolean) {
        controlsShown = show
        // While locked, the bars and play button stay hidden whatever show is, but the lock button
        // stays visible so the player can be unlocked. controlsShown still records the requested
        // state for the next tap.
        val visibility = if (show && !locked) View.VISIBLE else View.GONE
        topLayout.visibility = visibility
        bottomLayout.visibility = visibility
        playView.visibility = visibility
        lockView.visibility = if (show || locked) View.VISIBLE else View.GONE
    }

    private fun onAdjust(down: MotionEvent, move: MotionEvent) {
        val deltaX = move.x - down.x
        // deltaY is down minus move, so an upward drag gives a positive value and raises volume or
        // brightness.
        val deltaY = down.y - move.y
        if (adjustMode == 0) {
            // The mode is chosen once per drag, from the first scroll. A mostly horizontal drag
            // seeks; otherwise the side where the finger went down picks volume (right half) or
            // brightness (left half).
            adjustMode = when {
                abs(deltaX) > abs(deltaY) -> 1
                down.x > width / 2f -> 2
                else -> 3
            }
            adjustStartPosition = videoView.currentPosition
            adjustStartVolume = audioManager().getStreamVolume(AudioManager.STREAM_MUSIC)
            val brightness = (context as? Activity)?.window?.attributes?.screenBrightness ?: -1f
            // A negative screenBrightness means the window follows the system setting, so 0.5 is
            // used as the starting point.
            adjustStartBrightness = if (brightness < 0f) 0.5f else brightness
        }
        when (adjustMode) {
            1 -> if (prepared && width > 0) {
                // 滑过整个宽度调节 1/3 时长
                val offset = (deltaX / width * videoView.duration / 3).toInt()
                // Example: for a 90 s video on a 1080 px wide view, a 540 px drag right from 30 s
                // adds 540/1080*90000/3 = 15000 ms and lands on 45 s, clamped to the duration.
                val position = (adjustStartPosition + offset).coerceIn(0, videoView.duration)
                progressView.progress = position
                playTimeView.text = formatTime(position)
            }
            2 -> if (height > 0) {
                val max = audioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)
                // A full-height upward drag adds the whole volume range. E.g. with max 15 and
                // height 1000 px, a 200 px drag adds 3 steps, truncated toward zero and clamped.
                val volume = (adjustStartVolume + deltaY / height * max).toInt().coerceIn(0, max)
                audioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0)
            }
            3 -> if (height > 0) {
                val window = (context as? Activity)?.window ?: return
                val attributes = window.attributes
                // A full-height drag changes brightness by 1.0, clamped to the range 0.01 to 1.
                attributes.screenBrightness = (adjustStartBrightness + deltaY / height).coerceIn(0.01f, 1f)
                window.attributes = attributes
            }
        }
    }

    private fun audioManager(): AudioManager {
        return context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }

    private fun updateProgress() {
        // Skipped during a seek drag, so the refresh loop does not overwrite the position the
        // finger is choosing.
        if (!prepared || adjustMode == 1) {
            return
        }
        progressView.max = videoView.duration.coerceAtLeast(0)
        progressView.progress = videoView.currentPosition
        playTimeView.text = formatTime(videoView.currentPosition)
    }

    private fun formatTime(millis: Int): String {
        // Example: 125500 ms gives 125 s and 02:05. Minutes are not carried into hours, so 3725000
        // ms shows 62:05.
        val seconds = millis.coerceAtLeast(0) / 1000
        return String.format(Locale.getDefault(), "%02d:%02d", seconds / 60, seconds % 60)
    }

    private fun dp(value: Float): Int {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, resources.displayMetrics).toInt()
    }

    /**
     * [SeekBar.OnSeekBarChangeListener]
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Only user drags update the label; programmatic progress changes are labelled by
        // updateProgress or onAdjust.
        if (fromUser) {
            playTimeView.text = formatTime(progress)
        }
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {
        // The loop stops while the thumb is held, so it cannot pull the thumb away from the user.
        handler.removeCallbacks(refreshRunnable)
    }

    override fun onStopTrackingTouch(seekBar: SeekBar) {
        if (prepared) {
            videoView.seekTo(seekBar.progress)
        }
        // The loop restarts only if playing, since when paused the runnable would not re-post
        // anyway.
        if (videoView.isPlaying) {
            handler.post(refreshRunnable)
        }
    }

    /**
     * 播放监听器
     */
    interface OnPlayListener {

        /**
         * 点击了返回按钮
         */
        fun onClickBack(view: PlayerView)

        /**
         * 点击了锁定按钮（默认切换锁定状态）
         */
        fun onClickLock(view: PlayerView) {
            // These defaults match the view's own togglePlay and toggleLock. An implementer who
            // overrides them takes over the button entirely, because the view's toggles run only
            // when no listener is set.
            if (view.isLock()) view.unlock() else view.lock()
        }

        /**
         * 点击了播放按钮（默认切换播放、暂停）
         */
        fun onClickPlay(view: PlayerView) {
            if (view.isPlaying()) view.pause() else view.start()
        }

        /**
         * 开始播放
         */
        fun onPlayStart(view: PlayerView)

        /**
         * 播放进度改变
         */
        fun onPlayProgress(view: PlayerView)

        /**
         * 播放结束
         */
        fun onPlayEnd(view: PlayerView)

        /**
         * 播放出错，返回 true 表示已处理
         */
        fun onPlayError(view: PlayerView, what: Int, extra: Int): Boolean
    }
}
