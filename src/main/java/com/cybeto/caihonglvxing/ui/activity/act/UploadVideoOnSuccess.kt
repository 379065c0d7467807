/*
 * Resumes a suspended video upload coroutine with the returned URL string; resuming twice makes
 * the continuation throw.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import kotlinx.coroutines.CancellableContinuation

internal class UploadVideoOnSuccess(
    private val cont: CancellableContinuation<String>
) : (String) -> Unit {
    override fun invoke(url: String) {
        cont.resumeWith(Result.success(url))
    }
}
