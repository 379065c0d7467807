/*
 * Success callback that resumes a suspended coroutine with the uploaded URL as its result.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import kotlin.coroutines.Continuation

class UploadUrlSuccessCallback(private val continuation: Continuation<String>) : (String) -> Unit {
    override fun invoke(url: String) {
        continuation.resumeWith(Result.success(url))
    }
}
