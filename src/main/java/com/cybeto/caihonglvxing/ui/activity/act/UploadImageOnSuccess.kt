/*
 * Resumes a suspended upload coroutine with the returned URL string; it must be invoked at most
 * once.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

internal class UploadImageOnSuccess(
    private val cont: CancellableContinuation<String>
) : (String) -> Unit {
    override fun invoke(url: String) {
        cont.resumeWith(Result.success(url))
    }
}
