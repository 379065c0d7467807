/*
 * Reports share results to the user: success and failure each show a toast, start only calls the
 * interface default, and cancel stays silent.
 */
package com.cybeto.caihonglvxing.ui.activity.post

import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.umeng.sdk.Platform
import com.hjq.umeng.sdk.UmengShare

/**
 * 动态详情分享监听器
 */
internal class PostDetailShareListener : UmengShare.OnShareListener {
    override fun onShareStart(platform: Platform?) {
        super.onShareStart(platform)
    }
    override fun onShareSuccess(platform: Platform) {
        toast("分享成功")
    }
    override fun onShareFail(platform: Platform, throwable: Throwable) {
        toast("分享失败")
    }
    override fun onShareCancel(platform: Platform) {}
}
