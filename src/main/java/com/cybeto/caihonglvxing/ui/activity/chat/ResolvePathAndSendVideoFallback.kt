/*
 * Shows a toast saying the chosen video could not be loaded.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.ktx.toast
import kotlinx.coroutines.CoroutineScope

internal suspend inline fun CoroutineScope.resolvePathAndSendVideoFallback() {
    toast("无法加载选中的视频")
}
