/*
 * Wraps a cover path string in a File, built on the IO dispatcher.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun coverFile(coverRef: String): File = withContext(Dispatchers.IO) {
                File(coverRef)
            }
