/*
 * Uploads a video post in stages: it reads the video's size and duration, grabs a cover frame,
 * shrinks it, uploads the cover and then the video, and submits the post. Dialog updates,
 * submission and the toast run on Dispatchers.Main, and the other steps run in the caller's
 * context. Any Exception from a step hides the dialog and shows a toast instead of propagating.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.net.Uri
import com.cybeto.caihonglvxing.ktx.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

internal suspend fun AddPostActivity.uploadVideoInternal(videoPath: String) {
    try {
        // 1. 获取视频信息和封面（统一使用 Uri 方式）
        val videoUri = if (videoPath.startsWith("content://")) {
            Uri.parse(videoPath)
        } else {
            Uri.fromFile(File(videoPath))
        }
        
        // 获取视频信息
        val videoInfo = getVideoInfoFromMediaStore(videoUri)
        // The triple is read by position as width, height and duration.
        val videoWidth = videoInfo.first.toInt()
        val videoHeight = videoInfo.second.toInt()
        val videoDuration = videoInfo.third.toInt()
        
        Timber.d("AddPostActivity 视频信息: width=$videoWidth, height=$videoHeight, duration=$videoDuration")
        
        // 生成封面
        val originalCover = generateVideoCoverFromMediaStore(videoUri)
        // Without a cover frame, nothing is uploaded.
        if (originalCover == null) {
            withContext(Dispatchers.Main) {
                handleMissingCover()
            }
            return
        }

        // 压缩至 800x800 以内
        val targetWidth = 800
        val targetHeight = 800

        val compressedBitmap = compressBitmap(originalCover, targetWidth, targetHeight)
        val coverData = bitmapToByteArray(compressedBitmap)
        val coverWidth = compressedBitmap.width
        val coverHeight = compressedBitmap.height

        // 回收内存
        if (originalCover != compressedBitmap) {
            compressedBitmap.recycle()
        }
        originalCover.recycle()

        // 2. 上传封面图片
        withContext(Dispatchers.Main) {
            updateLoadingDialog("正在发布(上传封面…)")
        }
        // A millisecond timestamp keeps cover names distinct between posts.
        val coverFileName = "cover_${System.currentTimeMillis()}.jpg"
        val coverUrl = uploadImageDataSuspend(coverData, coverFileName)
        Timber.d("AddPostActivity 封面上传成功: $coverUrl")

        // 3. 上传视频文件
        Timber.d("AddPostActivity 开始上传视频，进度将更新 HUD")
        val videoUrl = uploadVideoFromMediaStore(videoUri)
        Timber.d("AddPostActivity 视频上传成功: $videoUrl")

        // 4. 提交帖子（使用封面图片的实际尺寸）
        withContext(Dispatchers.Main) {
            // The image list is empty, and the cover's compressed dimensions are sent rather than
            // the video's.
            submitPost(emptyList(), videoUrl, coverUrl, videoWidth, videoHeight, coverWidth, coverHeight, videoDuration)
        }
    } catch (e: Exception) {
        Timber.e(e, "视频上传失败")
        withContext(Dispatchers.Main) {
            hideLoadingDialog()
            toast("视频上传失败: ${e.message}")
        }
    }
}
