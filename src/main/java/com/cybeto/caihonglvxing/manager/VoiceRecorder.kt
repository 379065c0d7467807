/*
 * Records microphone audio as AAC in an MPEG-4 file under an audio folder in the app cache, using
 * a new file for each startRecording call. The caller starts a recording, then either stops it to
 * get its length in whole seconds or cancels it to delete the file. startTime is kept from the
 * last start so elapsed time can be read during recording.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File
import timber.log.Timber

/**
 * 录音工具类
 */
class VoiceRecorder(private val context: Context) {

    private var mediaRecorder: MediaRecorder? = null
    private var audioFile: File? = null
    /**
     * Zero until the first successful start; neither stop nor cancel resets it, so
     * getCurrentDuration keeps measuring from the last start.
     */
    private var startTime: Long = 0

    /**
     * 开始录音
     */
    fun startRecording(): File? {
        return try {
            // 创建音频文件
            val audioDir = File(context.cacheDir, "audio")
            if (!audioDir.exists()) {
                audioDir.mkdirs()
            }

            // Each recording gets a fresh timestamp-named file; the reference to the previous file
            // is replaced, not deleted.
            audioFile = File(audioDir, "audio_${System.currentTimeMillis()}.m4a")

            // 初始化MediaRecorder
            mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Android S and newer take a Context in the constructor; older versions use the
                // deprecated no-argument one.
                MediaRecorder(context)
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.apply {
                // Assigned inside apply so that the catch block can release a recorder that failed
                // in prepare or start, before the outer assignment has run.
                mediaRecorder = this
                // Source, format and encoder are set before the output file and prepare, in the
                // order MediaRecorder accepts.
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(audioFile?.absolutePath)

                prepare()
                start()
            }

            startTime = System.currentTimeMillis()

            Timber.d("开始录音: ${audioFile?.absolutePath}")
            audioFile

        } catch (e: Exception) {
            Timber.e(e, "录音失败")
            mediaRecorder?.release()
            mediaRecorder = null
            null
        }
    }

    /**
     * 停止录音
     */
    fun stopRecording(): Int {
        // If stop throws, the finally block still releases the recorder, and the outer catch
        // returns 0.
        return try {
            mediaRecorder?.apply {
                try {
                    stop()
                } finally {
                    release()
                    mediaRecorder = null
                }
            }
            mediaRecorder = null

            // 计算录音时长（秒）
            val duration = ((System.currentTimeMillis() - startTime) / 1000).toInt()

            Timber.d("录音结束，时长: $duration 秒")
            duration

        } catch (e: Exception) {
            Timber.e(e, "停止录音失败")
            0
        }
    }

    /**
     * 取消录音
     */
    fun cancelRecording() {
        try {
            mediaRecorder?.apply {
                // A failing stop is ignored so that release and the file deletion still run.
                runCatching { stop() }
                release()
            }
            mediaRecorder = null

            // 删除录音文件
            audioFile?.delete()
            audioFile = null

            Timber.d("录音已取消")

        } catch (e: Exception) {
            Timber.e(e, "取消录音失败")
        }
    }

    /**
     * 获取录音文件
     */
    fun getAudioFile(): File? = audioFile

    /**
     * 获取当前录音时长
     */
    fun getCurrentDuration(): Int {
        // Returns 0 before any recording has started; otherwise it returns whole seconds since the
        // last start.
        return if (startTime > 0) {
            ((System.currentTimeMillis() - startTime) / 1000).toInt()
        } else {
            0
        }
    }
}
