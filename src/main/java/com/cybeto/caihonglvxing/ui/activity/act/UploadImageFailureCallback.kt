/*
 * Turns an upload failure callback into a coroutine result: the suspended caller gets the error
 * rethrown where it is suspended.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

/**
 * 文件作用：图片上传失败回调。
 */
internal class UploadImageFailureCallback(
    private val cont: CancellableContinuation<String>
) : (Throwable) -> Unit {

    /**
     * A continuation can be resumed only once, so this must run at most once.
     */
    override fun invoke(error: Throwable) {
        cont.resumeWithException(error)
    }
}
