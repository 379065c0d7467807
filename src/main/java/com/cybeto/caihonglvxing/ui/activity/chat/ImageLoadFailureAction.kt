/*
 * Shows a toast saying the picked image could not be loaded.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.ktx.toast

/**
 * 图片读取失败提示
 */
internal class ImageLoadFailureAction {
    operator fun invoke() {
        toast("无法加载选中的图片")
    }
}
