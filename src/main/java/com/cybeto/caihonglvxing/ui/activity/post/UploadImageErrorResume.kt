/*
 * Error callback that makes the suspended caller throw the given Throwable at its resume point.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

/**
 * 上传图片错误恢复协程
 */
class UploadImageErrorResume(private val continuation: Continuation<String>) : (Throwable) -> Unit {

    override fun invoke(error: Throwable) {
        continuation.resumeWithException(error)
    }
}
