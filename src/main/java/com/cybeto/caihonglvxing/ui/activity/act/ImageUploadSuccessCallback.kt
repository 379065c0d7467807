/*
 * Resumes a suspended coroutine's continuation with the URL string it receives, ending the
 * awaiting upload call.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

/**
 * 图片上传成功回调
 * @param cont 协程的可取消continuation
 */
internal class ImageUploadSuccessCallback(private val cont: CancellableContinuation<String>) : (String) -> Unit {
    override fun invoke(url: String) {
        cont.resumeWith(Result.success(url))
    }
}
