// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.listener

import java.io.File

/** Progress and outcome of a download, on the main thread. */
interface OnDownloadListener {
    fun onDownloadStart(file: File)

    fun onDownloadProgressChange(file: File, progress: Int)

    fun onDownloadSuccess(file: File)

    fun onDownloadFail(file: File, throwable: Throwable)

    fun onDownloadEnd(file: File)
}
