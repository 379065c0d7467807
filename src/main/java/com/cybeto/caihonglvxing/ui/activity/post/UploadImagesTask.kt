/*
 * Decodes, orientation-corrects, compresses and uploads each selected image in order, collecting
 * the returned URLs, then submits the post only if every image succeeded. Content URIs are decoded
 * by the activity and other paths are decoded as files. Per-image failures are logged and flagged
 * but do not stop the loop. The final decision and its UI calls run on the main dispatcher.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.graphics.BitmapFactory
import android.net.Uri
import com.cybeto.caihonglvxing.ktx.toast
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

/**
 * 上传图片的任务类
 */
class UploadImagesTask(
    private val images: List<String>,
    private val activity: AddPostActivity
) {

    suspend operator fun invoke() {
        val uploadedImageUrls = mutableListOf<String>()
        var imageWidth = 0
        var imageHeight = 0

        try {
            // Once set, the post is never submitted, even if later images upload.
            var hasError = false

            for ((index, imagePath) in images.withIndex()) {
                try {
                    // 处理图片路径，加载bitmap
                    val (bitmap, originalWidth, originalHeight) = if (imagePath.startsWith("content://")) {
                        activity.processImageFromMediaStore(Uri.parse(imagePath))
                    } else {
                        // 文件路径方式
                        val file = File(imagePath)
                        val bmp = BitmapFactory.decodeFile(file.absolutePath)
                        val options = BitmapFactory.Options().apply {
                            inJustDecodeBounds = true
                        }
                        // With inJustDecodeBounds set, this pass fills only outWidth and
                        // outHeight, without a second bitmap.
                        BitmapFactory.decodeFile(file.absolutePath, options)
                        Triple(bmp, options.outWidth, options.outHeight)
                    }

                    // A null bitmap means the path could not be decoded, so the image is skipped
                    // and counted as failed.
                    if (bitmap == null) {
                        hasError = true
                        continue
                    }

                    // 纠正图片方向
                    val correctedBitmap = activity.correctImageOrientation(bitmap, imagePath)
                    // The original is recycled only when correction produced a new instance, since
                    // the same instance is still in use.
                    if (correctedBitmap != bitmap) {
                        bitmap.recycle()
                    }

                    // 记录第一张图片的尺寸
                    if (index == 0) {
                        // Only the first image's size goes to submitPost; if that image fails, the
                        // values stay 0 but no post is submitted.
                        imageWidth = correctedBitmap.width
                        imageHeight = correctedBitmap.height
                    }

                    // 压缩图片
                    val compressedBitmap = activity.compressBitmap(correctedBitmap, 1200, 1200)
                    val imageBytes = activity.bitmapToByteArray(compressedBitmap)

                    // 生成唯一文件名：image_时间戳_索引.jpg
                    val timestamp = System.currentTimeMillis()
                    // For index 2 this gives image_<millis>_2.jpg; the index keeps names distinct
                    // within one millisecond.
                    val fileName = "image_${timestamp}_${index}.jpg"

                    // 上传图片（挂起函数）
                    val imageUrl = activity.uploadImageDataSuspend(imageBytes, fileName)
                    uploadedImageUrls.add(imageUrl)

                    // 释放资源
                    if (correctedBitmap != compressedBitmap) {
                        // If compressBitmap returned the same instance, only the recycle below
                        // runs, so nothing is recycled twice.
                        compressedBitmap.recycle()
                    }
                    correctedBitmap.recycle()
                } catch (e: Exception) {
                    Timber.e(e, "处理第${index + 1}张图片失败")
                    hasError = true
                }
            }

            withContext(Dispatchers.Main) {
                // Skipped images also show up here: 3 paths with 2 URLs gives 2 != 3, so the
                // failure toast replaces submission.
                if (hasError || uploadedImageUrls.size != images.size) {
                    activity.hideLoadingDialog()
                    toast("图片上传失败")
                } else {
                    // 提交帖子
                    activity.submitPost(
                        images = uploadedImageUrls,
                        imageWidth = imageWidth,
                        imageHeight = imageHeight
                    )
                }
            }
        } catch (e: Exception) {
            // Reached by errors outside the per-image catch, such as one thrown while submitting.
            withContext(Dispatchers.Main) {
                activity.hideLoadingDialog()
                toast("图片处理失败: ${e.message}")
            }
        }
    }
}
