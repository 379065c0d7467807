/*
 * Resumes a suspended video upload coroutine with the error, which is then thrown where it awaits;
 * invoke once.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

internal class UploadVideoOnError(
    private val cont: CancellableContinuation<String>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        cont.resumeWith(Result.failure(error))
    }
}
