package com.cybeto.caihonglvxing.app

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import com.gyf.immersionbar.ImmersionBar
import com.hjq.bar.TitleBar

/**
 *    desc   : 带标题栏的 Fragment 业务基类
 *
 * The title bar in the fragment's layout keeps clear of the status bar, and while the fragment is
 * shown the status bar text follows [isStatusBarDarkFont].
 */
abstract class TitleBarFragment<A : AppActivity> : AppFragment<A>() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (getAttachActivity()?.isStatusBarEnabled() == true) {
            findTitleBar(view)?.let { ImmersionBar.setTitleBar(this, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        val activity = getAttachActivity() ?: return
        if (activity.isStatusBarEnabled()) {
            activity.getStatusBarConfig().statusBarDarkFont(isStatusBarDarkFont()).init()
        }
    }

    /**
     * 状态栏字体深色模式（默认与宿主 Activity 相同）
     */
    open fun isStatusBarDarkFont(): Boolean {
        return getAttachActivity()?.isStatusBarDarkFont() ?: true
    }

    private fun findTitleBar(view: View): TitleBar? {
        if (view is TitleBar) {
            return view
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                findTitleBar(view.getChildAt(i))?.let { return it }
            }
        }
        return null
    }
}
