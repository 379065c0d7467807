/*
 * Resumes a suspended upload coroutine with the error, so the exception is thrown where it awaits;
 * invoke at most once.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

internal class UploadImageOnError(
    private val cont: CancellableContinuation<String>
) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        cont.resumeWith(Result.failure(error))
    }
}
