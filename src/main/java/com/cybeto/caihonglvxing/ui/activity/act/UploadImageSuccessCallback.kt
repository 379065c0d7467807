/*
 * Turns an upload success callback into a coroutine result, resuming the suspended caller with the
 * returned URL string.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

/**
 * 文件作用：图片上传成功回调。
 */
internal class UploadImageSuccessCallback(
    private val cont: CancellableContinuation<String>
) : (String) -> Unit {

    override fun invoke(url: String) {
        cont.resume(url)
    }
}
