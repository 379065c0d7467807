/*
 * Wraps an image path in a File on the IO dispatcher; null becomes an empty path.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun imageFile(imageUrl: String?): File = withContext(Dispatchers.IO) {
                File(imageUrl ?: "")
            }
