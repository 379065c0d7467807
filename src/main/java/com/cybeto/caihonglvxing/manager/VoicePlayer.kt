/*
 * Plays one voice clip at a time through a single shared MediaPlayer, from either a local path or
 * an http(s) URL. play() stops whatever is current, records the URL and completion callback, then
 * prepares the player asynchronously. A network clip is streamed first; if the player reports an
 * error or cannot be set up, the clip is downloaded with OkHttp into a timestamped cache file and
 * played from there. Results reach the per-play callback directly, while the PlaybackListener set
 * gets notifications posted to the main thread. cleanup() clears the URL, callback and temporary
 * file after each ending, and a finished download is checked against that URL to decide whether it
 * is still wanted.
 */
package com.cybeto.caihonglvxing.manager

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import com.hjq.core.manager.ActivityManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber

/**
 * 语音播放器单例类
 * 统一管理语音消息播放
 */
object VoicePlayer {

    /**
     * Only one player exists at a time; startMediaPlayer replaces it and releasePlayerOnly nulls
     * it.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Brings download results back to the main thread and delivers every listener notification
     * there.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val httpClient = OkHttpClient()
    /**
     * Holds the in-flight download so that stopInternal, or a newer download, can cancel it.
     */
    private var downloadCall: Call? = null
    /**
     * Downloaded cache file behind the current playback; cleanup deletes it once playback ends,
     * fails or is stopped.
     */
    private var tempFile: File? = null
    /**
     * Set by play and cleared by cleanup, including while the clip is still preparing or
     * downloading; a finished download is discarded when this no longer equals its URL.
     */
    private var currentPlayingUrl: String? = null
    /**
     * Per-play callback that receives true and null on completion, or false and the error; cleanup
     * clears it after each ending.
     */
    private var playCompletionListener: ((Boolean, Throwable?) -> Unit)? = null
    /**
     * A copy-on-write set, so listeners can be added or removed while a posted notification is
     * iterating over it; adding an equal listener twice has no effect.
     */
    private val listeners = CopyOnWriteArraySet<PlaybackListener>()

    /**
     * Notifications are posted to the main thread and carry the exact string that was passed to
     * play.
     */
    interface PlaybackListener {
        fun onPlaybackStart(url: String)
        fun onPlaybackStop(url: String)
        fun onPlaybackError(url: String, error: Throwable)
    }

    /**
     * 添加播放监听器
     */
    fun addPlaybackListener(listener: PlaybackListener) {
        listeners.add(listener)
    }

    /**
     * 移除播放监听器
     */
    fun removePlaybackListener(listener: PlaybackListener) {
        listeners.remove(listener)
    }

    /**
     * 播放语音
     * @param url 音频文件URL（网络地址或本地文件路径）
     * @param completionListener 播放完成回调 (isSuccess: Boolean, error: Throwable?) -> Unit
     */
    fun play(
        url: String,
        completionListener: ((Boolean, Throwable?) -> Unit)? = null
    ) {
        // Playing the clip that is already playing acts as a toggle: it stops and returns. A
        // different URL, or the same URL while it is paused or still preparing, falls through and
        // restarts from the beginning.
        try {
            // 如果正在播放同一个音频，则停止
            if (isPlaying() && currentPlayingUrl == url) {
                stop()
                return
            }

            // 停止当前播放并取消之前的下载
            stopInternal(notify = true)

            // 设置新的播放信息和回调
            currentPlayingUrl = url
            // Stored only after stopInternal has run, because its cleanup would otherwise null the
            // new callback.
            playCompletionListener = completionListener

            // 判断是本地文件还是网络URL
            if (url.startsWith("http://") || url.startsWith("https://")) {
                // 网络URL：直接流式播放，失败时回退到下载
                playNetworkUrl(url)
            } else {
                // 本地文件路径
                playLocalFile(url)
            }

        } catch (e: Exception) {
            // Catches anything thrown synchronously here; the callback and listeners get the error
            // before the state is cleared.
            Timber.e(e, "播放语音失败")
            playCompletionListener?.invoke(false, e)
            notifyPlaybackError(url, e)
            cleanup()
        }
    }

    /**
     * 播放本地文件
     */
    private fun playLocalFile(path: String) {
        val file = File(path)
        // An empty file counts as missing, so it is reported as an error instead of being handed
        // to the player.
        if (file.exists() && file.length() != 0L) {
            // 本地路径无法通过网络下载，不回退
            startMediaPlayer(path, path, allowFallbackToDownload = false)
        } else {
            val error = IllegalStateException("音频文件不存在")
            Timber.e(error, "本地音频不存在: %s", path)
            playCompletionListener?.invoke(false, error)
            notifyPlaybackError(path, error)
            cleanup()
        }
    }

    /**
     * 播放网络URL
     */
    private fun playNetworkUrl(url: String) {
        // Streaming is tried first, and only network sources may fall back to downloading.
        startMediaPlayer(url, url, allowFallbackToDownload = true)
    }

    /**
     * 下载并播放
     */
    private fun downloadAndPlay(url: String) {
        // 取消之前的下载
        downloadCall?.cancel()

        val request = Request.Builder()
            .url(url)
            .build()

        downloadCall = httpClient.newCall(request)

        // These callbacks run on an OkHttp background thread, so every outcome that touches player
        // state or callbacks is posted to the main handler.
        downloadCall?.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A cancelled download was dropped by stop or by a newer play, so it is ignored
                // without reporting an error.
                if (call.isCanceled()) {
                    return
                }
                Timber.e(e, "下载语音失败: %s", url)
                mainHandler.post {
                    playCompletionListener?.invoke(false, e)
                    notifyPlaybackError(url, e)
                    cleanup()
                }
            }

            override fun onResponse(call: Call, response: Response) {
                if (!response.isSuccessful) {
                    val error = IOException("下载失败: ${response.code}")
                    Timber.e(error, "下载语音失败: %s", url)
                    mainHandler.post {
                        playCompletionListener?.invoke(false, error)
                        notifyPlaybackError(url, error)
                        cleanup()
                    }
                    response.close()
                    return
                }

                val body = response.body
                if (body == null) {
                    val error = IOException("下载失败: 空响应")
                    mainHandler.post {
                        playCompletionListener?.invoke(false, error)
                        notifyPlaybackError(url, error)
                        cleanup()
                    }
                    response.close()
                    return
                }

                // The application comes from ActivityManager; without it there is no directory to
                // write the download to.
                val cacheDir = ActivityManager.getApplication()?.cacheDir
                if (cacheDir == null) {
                    val error = IllegalStateException("无法获取缓存目录")
                    mainHandler.post {
                        playCompletionListener?.invoke(false, error)
                        notifyPlaybackError(url, error)
                        cleanup()
                    }
                    response.close()
                    return
                }

                // The name uses the millisecond timestamp, and the .m4a suffix is fixed whatever
                // content the server sends.
                val targetFile = File(cacheDir, "temp_audio_${System.currentTimeMillis()}.m4a")

                try {
                    // The whole body is copied to disk on this background thread before playback
                    // from the file begins.
                    body.byteStream().use { input ->
                        FileOutputStream(targetFile).use { output ->
                            input.copyTo(output)
                        }
                    }
                    response.close()

                    mainHandler.post {
                        // Checked after posting, so a download that finishes after the user has
                        // moved to another clip or stopped is deleted instead of played.
                        if (currentPlayingUrl != url) {
                            // 当前播放目标已被切换，丢弃下载结果
                            targetFile.delete()
                            return@post
                        }
                        // Recorded here so that cleanup deletes the file when this playback
                        // completes, fails or is stopped.
                        tempFile = targetFile
                        // Fallback is off, so a downloaded file that cannot be played ends in an
                        // error instead of being downloaded again.
                        startMediaPlayer(url, targetFile.absolutePath, allowFallbackToDownload = false)
                    }
                } catch (e: Exception) {
                    targetFile.delete()
                    // Cancelling the call during the copy makes the stream fail; that case is
                    // dropped silently, like a cancelled request.
                    if (call.isCanceled()) {
                        response.close()
                        return
                    }
                    Timber.e(e, "保存语音文件失败: %s", targetFile.absolutePath)
                    mainHandler.post {
                        playCompletionListener?.invoke(false, e)
                        notifyPlaybackError(url, e)
                        cleanup()
                    }
                    response.close()
                }
            }
        })
    }

    /**
     * 开始播放
     */
    private fun startMediaPlayer(
        originalUrl: String,
        sourcePath: String,
        allowFallbackToDownload: Boolean
    ) {
        // originalUrl is what callbacks and listeners report, while sourcePath is what the player
        // opens; the two differ only after a download.
        try {
            mediaPlayer = MediaPlayer().apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA) // 媒体播放
                        .build()
                )
                setDataSource(sourcePath)
                // Playback starts as soon as preparation finishes, and listeners hear about the
                // start only at this point, not when play is called.
                setOnPreparedListener { mp ->
                    mp.start()
                    Timber.d("开始播放: %s", originalUrl)
                    notifyPlaybackStart(originalUrl)
                }
                // The player is released before cleanup, so isPlaying is false afterwards and the
                // temporary file is deleted after the player has let go of it.
                setOnCompletionListener { mp ->
                    Timber.d("播放完成: %s", originalUrl)
                    playCompletionListener?.invoke(true, null)
                    notifyPlaybackStop(originalUrl)
                    releasePlayerOnly()
                    cleanup()
                }
                // A streaming error switches to the download path without calling the completion
                // callback, so the caller sees only the final outcome.
                setOnErrorListener { mp, what, extra ->
                    val exception = Exception("播放失败: what=$what extra=$extra")
                    if (allowFallbackToDownload) {
                        Timber.w(exception, "流式播放失败，尝试下载: %s", originalUrl)
                        releasePlayerOnly()
                        downloadAndPlay(originalUrl)
                    } else {
                        Timber.e(exception, "播放错误: %s", originalUrl)
                        playCompletionListener?.invoke(false, exception)
                        notifyPlaybackError(originalUrl, exception)
                        releasePlayerOnly()
                        cleanup()
                    }
                    // Returning true tells MediaPlayer the error was handled, so it does not also
                    // call the completion listener.
                    true
                }
                // Preparation is asynchronous, so buffering a stream does not block the caller;
                // the outcome arrives through the listeners set above.
                prepareAsync()
            }
        } catch (e: Exception) {
            Timber.e(e, "创建播放器失败")
            // Synchronous failures from the setup calls follow the same fallback rule as runtime
            // player errors.
            if (allowFallbackToDownload) {
                Timber.w(e, "流式播放初始化失败，尝试下载: %s", originalUrl)
                releasePlayerOnly()
                downloadAndPlay(originalUrl)
            } else {
                playCompletionListener?.invoke(false, e)
                notifyPlaybackError(originalUrl, e)
                cleanup()
            }
        }
    }

    /**
     * 停止播放
     */
    fun stop() {
        // Tells listeners through onPlaybackStop but never calls the per-play completion callback,
        // which cleanup then discards.
        stopInternal(notify = true)
    }

    private fun stopInternal(notify: Boolean) {
        // Captured before the finally block, because cleanup nulls currentPlayingUrl.
        val playingUrl = currentPlayingUrl
        try {
            // 取消下载
            downloadCall?.cancel()
            downloadCall = null

            // 停止并释放播放器 (只做资源释放)
            releasePlayerOnly()

            // Fires even if the clip was only preparing or downloading, since the URL is set
            // before playback actually starts.
            if (notify && !playingUrl.isNullOrEmpty()) {
                notifyPlaybackStop(playingUrl)
            }
            Timber.d("停止播放")
        } catch (e: Exception) {
            Timber.e(e, "停止播放失败")
        } finally {
            cleanup()
        }
    }

    /**
     * 只释放播放器资源，不触发其他回调
     */
    private fun releasePlayerOnly() {
        mediaPlayer?.apply {
            // stop is skipped unless the player is playing; release frees the player in any state.
            if (isPlaying) {
                stop()
            }
            release()
        }
        mediaPlayer = null
    }

    /**
     * 暂停播放
     */
    fun pause() {
        // Pausing keeps currentPlayingUrl, yet isPlaying turns false, so playing the same URL
        // again restarts it instead of toggling it off.
        try {
            mediaPlayer?.apply {
                if (isPlaying) {
                    pause()
                    Timber.d("暂停播放")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "暂停播放失败")
        }
    }

    /**
     * 恢复播放
     */
    fun resume() {
        // Failures are only logged, and listeners are not told about a resume.
        try {
            mediaPlayer?.apply {
                if (!isPlaying) {
                    start()
                    Timber.d("恢复播放")
                }
            }
        } catch (e: Exception) {
            Timber.e(e, "恢复播放失败")
        }
    }

    /**
     * 是否正在播放
     */
    fun isPlaying(): Boolean {
        // isPlaying can throw IllegalStateException in some player states; any failure counts as
        // not playing.
        return try {
            mediaPlayer?.isPlaying == true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * 获取当前播放的URL
     */
    fun getCurrentPlayingUrl(): String? {
        // Non-null from play until the clip completes, fails or is stopped, including during
        // preparation and download.
        return currentPlayingUrl
    }

    /**
     * 清理资源
     */
    private fun cleanup() {
        // Only downloaded files are stored here, so a local source file passed to play is never
        // deleted.
        tempFile?.delete()
        tempFile = null
        currentPlayingUrl = null
        playCompletionListener = null
    }

    /**
     * 通知开始播放
     */
    private fun notifyPlaybackStart(url: String) {
        // Each notifier returns early when there are no listeners and otherwise posts, so
        // callbacks run on the main thread after the current call returns.
        if (listeners.isEmpty()) return
        mainHandler.post {
            listeners.forEach {
                it.onPlaybackStart(url)
            }
        }
    }

    private fun notifyPlaybackStop(url: String) {
        if (listeners.isEmpty()) return
        mainHandler.post {
            listeners.forEach {
                it.onPlaybackStop(url)
            }
        }
    }

    private fun notifyPlaybackError(url: String, error: Throwable) {
        if (listeners.isEmpty()) return
        mainHandler.post {
            listeners.forEach {
                it.onPlaybackError(url, error)
            }
        }
    }
}
