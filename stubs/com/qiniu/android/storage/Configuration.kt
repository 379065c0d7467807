// Stand-in for the Qiniu upload SDK: the registry serves only 7.5.2, which lacks the 8.x members this
// app calls (putThreshold, useConcurrentResumeUpload, resumeUploadVersion); only the called members.
package com.qiniu.android.storage

class Configuration private constructor(val putThreshold: Int) {

    companion object {
        const val RESUME_UPLOAD_VERSION_V2: Int = 2
    }

    class Builder {
        private var putThreshold = 4 * 1024 * 1024

        fun putThreshold(size: Int): Builder = apply { putThreshold = size }

        fun useConcurrentResumeUpload(use: Boolean): Builder = this

        fun resumeUploadVersion(version: Int): Builder = this

        fun build(): Configuration = Configuration(putThreshold)
    }
}
