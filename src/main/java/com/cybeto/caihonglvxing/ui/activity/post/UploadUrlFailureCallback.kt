/*
 * Failure callback that resumes a suspended coroutine by throwing the given error at its
 * suspension point.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

class UploadUrlFailureCallback(private val continuation: Continuation<String>) : (Throwable) -> Unit {
    override fun invoke(error: Throwable) {
        continuation.resumeWithException(error)
    }
}
