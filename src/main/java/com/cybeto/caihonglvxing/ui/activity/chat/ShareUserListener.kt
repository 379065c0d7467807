/*
 * Reports the outcome of a share with a toast. Success and failure each show one, cancel is
 * silent, and the platform argument is never used.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengShare

/**
 * 分享监听器
 */
class ShareUserListener : UmengShare.OnShareListener {

    override fun onShareSuccess(platform: Platform) {
        toast("分享成功")
    }

    override fun onShareFail(platform: Platform, t: Throwable) {
        toast("分享失败")
    }

    override fun onShareCancel(platform: Platform) {
    }
}
