/*
 * Success callback that resumes the waiting continuation, so the suspended call returns the given
 * URL.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * 上传图片URL恢复协程
 */
class UploadImageUrlResume(
    private val continuation: Continuation<String>
) : (String) -> Unit {

    override fun invoke(url: String) {
        continuation.resume(url)
    }
}
