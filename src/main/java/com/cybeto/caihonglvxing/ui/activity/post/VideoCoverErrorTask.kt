/*
 * Invoking it closes the loading dialog and toasts that the video cover could not be generated.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.ktx.toast

/**
 * 视频封面生成错误处理器
 */
class VideoCoverErrorTask(private val activity: AddPostActivity){
     operator fun invoke() {
        activity.hideLoadingDialog()
        toast("生成视频封面失败")
    }
}
