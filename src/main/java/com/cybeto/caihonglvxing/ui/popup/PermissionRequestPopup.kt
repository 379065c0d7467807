/*
 * Shows a bottom-sheet permission prompt with a title, a description, an optional icon, a confirm
 * button and an optional cancel button. All content comes in through the constructor. onCreate
 * finds the views, fills them and attaches click handlers that run the matching callback before
 * dismissing. initPopupContent turns off drag and outside-tap dismissal, so swiping or tapping
 * outside does not close the sheet.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.cybeto.caihonglvxing.R
import com.lxj.xpopup.core.BottomPopupView

/**
 * 通用权限申请引导弹窗
 * 用于统一样式：标题、描述、图标、主按钮、取消按钮
 */
class PermissionRequestPopup(
    context: Context,
    private val title: CharSequence,
    private val description: CharSequence,
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null,
    private val confirmText: CharSequence = "去授权",
    private val cancelText: CharSequence = "取消",
    private val cancelVisible: Boolean = true,
    @DrawableRes private val iconResId: Int? = null
) : BottomPopupView(context) {

    private var ivIcon: ImageView? = null
    private var tvTitle: TextView? = null
    private var tvDescription: TextView? = null
    private var btnCancel: TextView? = null
    private var btnConfirm: TextView? = null

    override fun getImplLayoutId(): Int = R.layout.popup_permission_request

    /**
     * The flags go into popupInfo before super runs and are applied again to the container
     * afterwards, so the popup settings and the built container agree that drag and outside taps
     * are off.
     */
    override fun initPopupContent() {
        // 禁止下拉退出
        popupInfo.enableDrag = false
        popupInfo.isDismissOnTouchOutside = false
        super.initPopupContent()
        bottomPopupContainer?.enableDrag(false)
        bottomPopupContainer?.dismissOnTouchOutside(false)
    }

    override fun onCreate() {
        super.onCreate()

        ivIcon = findViewById(R.id.iv_permission_icon)
        tvTitle = findViewById(R.id.tv_title)
        tvDescription = findViewById(R.id.tv_description)
        btnCancel = findViewById(R.id.btn_cancel)
        btnConfirm = findViewById(R.id.btn_confirm)

        tvTitle?.text = title
        tvDescription?.text = description

        // With no icon resource the icon view is GONE, so it takes up no layout space.
        if (iconResId != null) {
            ivIcon?.visibility = View.VISIBLE
            ivIcon?.setImageResource(iconResId)
        } else {
            ivIcon?.visibility = View.GONE
        }
        btnCancel?.text = cancelText
        btnCancel?.visibility = if (cancelVisible) View.VISIBLE else View.GONE
        // The margins are cleared only when the confirm button's layout params are margin params;
        // otherwise the safe cast gives null and the margins stay as they are.
        if (!cancelVisible) {
            // 取消按钮隐藏时，清除确认按钮左右边距，使其成为唯一按钮
            val params = btnConfirm?.layoutParams as? ViewGroup.MarginLayoutParams
            params?.let {
                it.leftMargin = 0
                it.rightMargin = 0
                btnConfirm?.layoutParams = it
            }
        }

        btnCancel?.setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }

        btnConfirm?.text = confirmText
        btnConfirm?.setOnClickListener {
            onConfirm.invoke()
            dismiss()
        }
    }

}
