/*
 * Resumes the suspended coroutine with the URL string a video upload reports, ending the awaiting
 * call.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

/**
 * 视频上传成功回调
 * @param cont 协程的可取消continuation
 */
internal class VideoUploadSuccessCallback(private val cont: CancellableContinuation<String>) : (String) -> Unit {
    override fun invoke(url: String) {
        cont.resumeWith(Result.success(url))
    }
}
