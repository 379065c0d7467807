/*
 * Title-bar helpers for any implementer, which supplies acquireTitleBar. Every setter forwards to
 * that bar and silently skips when it is null. The resource-id overloads resolve the string or
 * drawable through the bar's own context. obtainTitleBar is a recursive search that implementers
 * can use to find the bar in their view tree.
 */
package com.cybeto.caihonglvxing.action

import android.graphics.drawable.Drawable
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar

/**
 *    desc   : 标题栏意图
 */
interface TitleBarAction : OnTitleBarListener {

    /**
     * 获取标题栏对象
     */
    fun acquireTitleBar(): TitleBar?

    /**
     * 设置标题栏的左标题
     */
    fun setLeftTitle(text: CharSequence?) {
        acquireTitleBar()?.setLeftTitle(text)
    }

    /**
     * 设置标题栏的右标题
     */
    fun setRightTitle(@StringRes id: Int) {
        acquireTitleBar()?.let { it.setRightTitle(it.context.getString(id)) }
    }

    fun setRightTitle(text: CharSequence?) {
        acquireTitleBar()?.setRightTitle(text)
    }

    /**
     * 设置标题栏的右图标
     */
    fun setRightIcon(@DrawableRes id: Int) {
        acquireTitleBar()?.let { it.setRightIcon(ContextCompat.getDrawable(it.context, id)) }
    }

    fun setRightIcon(drawable: Drawable?) {
        acquireTitleBar()?.setRightIcon(drawable)
    }

    /**
     * 递归获取 ViewGroup 中的 TitleBar 对象
     */
    fun obtainTitleBar(group: ViewGroup?): TitleBar? {
        if (group == null) {
            return null
        }
        // Children are checked in order, and a nested group is searched fully before its next
        // sibling, so the first TitleBar in depth-first order is returned.
        for (i in 0 until group.childCount) {
            val view = group.getChildAt(i)
            if (view is TitleBar) {
                return view
            }
            if (view is ViewGroup) {
                obtainTitleBar(view)?.let { return it }
            }
        }
        return null
    }
}
