/*
 * Default status-layout actions for any implementer. Each show method looks up the layout through
 * acquireStatusLayout and forwards the call. When the lookup returns null the call does nothing,
 * so implementers only supply the lookup.
 */
package com.cybeto.caihonglvxing.action

import com.cybeto.caihonglvxing.widget.StatusLayout

/**
 *    desc   : 状态布局意图
 */
interface StatusAction {

    /**
     * 获取状态布局
     */
    fun acquireStatusLayout(): StatusLayout?

    /**
     * 显示加载中
     */
    fun showLoading() {
        acquireStatusLayout()?.showLoading()
    }

    /**
     * 显示加载完成
     */
    fun showComplete() {
        acquireStatusLayout()?.showComplete()
    }

    /**
     * 显示空提示
     */
    fun showEmpty() {
        acquireStatusLayout()?.showEmpty()
    }

    /**
     * 显示错误提示，点击后重试
     */
    fun showError(listener: StatusLayout.OnRetryListener?) {
        acquireStatusLayout()?.showError(listener)
    }
}
