/*
 * Resumes a suspended coroutine's continuation with the received upload error as a failure,
 * bridging callback-style upload to suspend code.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

/**
 * 图片上传失败回调
 * @param cont 协程的可取消continuation
 */
internal class ImageUploadFailureCallback(private val cont: CancellableContinuation<String>) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        cont.resumeWith(Result.failure(error))
    }
}
