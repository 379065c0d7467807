/*
 * Resolves the chosen comment image paths to local file paths, then switches to the main thread to
 * start the upload or report failure.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import android.net.Uri
import com.cybeto.caihonglvxing.http.api.dynamic.GetPostCommentsApi
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.other.AppUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ==================== 图片上传 ====================

/**
 * 解析评论/回复图片路径后上传并发布评论
 */
internal suspend fun PostDetailActivity.uploadCommentImages(imagePaths: List<String>, content: String, replyComment: GetPostCommentsApi.Bean?) {
    val fileList = mutableListOf<String>()
    var hasError = false

    for (path in imagePaths) {
        // Content URIs are resolved through AppUtils.uriToFile, and a null or missing file flags
        // the batch as failed. Any other path is used as given.
        if (path.startsWith("content://")) {
            val uri = Uri.parse(path)
            val f = AppUtils.uriToFile(this, uri)
            if (f != null && f.exists()) {
                fileList.add(f.absolutePath)
            } else {
                hasError = true
            }
        } else {
            fileList.add(path)
        }
    }

    withContext(Dispatchers.Main) {
        // The upload runs only when every path resolved, so one unreadable image cancels the whole
        // upload and closes the loading dialog.
        if (!hasError && fileList.size == imagePaths.size) {
            uploadCommentImageFiles(content, replyComment, fileList)
        } else {
            hideLoadingDialog()
            toast("无法加载选中的图片")
        }
    }
}
