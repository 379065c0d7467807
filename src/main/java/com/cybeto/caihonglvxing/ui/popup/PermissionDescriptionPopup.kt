/*
 * Builds a full-width, content-high popup window with a dialog animation and a light background
 * dim that closes on an outside tap; callers then set the explanation text through the nested
 * Builder.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.view.ViewGroup
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.hjq.base.BasePopupWindow
import com.hjq.base.ktx.lazyFindViewById

class PermissionDescriptionPopup {
    /**
     *  权限说明弹窗构造类
     */
    class Builder(context: Context) : BasePopupWindow.Builder<Builder>(context) {

        /** 描述文本  */
        private val descriptionView: TextView? by lazyFindViewById(this,R.id.tv_permission_description_message)

        init {
            setContentView(R.layout.permission_description_popup) //设置布局文件
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT) // 宽度填满
            setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)// 高度自适应
            setAnimStyle(android.R.style.Animation_Dialog) // 动画效果
            setBackgroundDimAmount(0.1f)//设置背景遮罩
            setTouchable(true)
            setOutsideTouchable(true) // 点击外面消失弹窗

        }

        fun setDescription(text: CharSequence?): Builder {
            descriptionView?.text = text
            return this
        }
    }
}
