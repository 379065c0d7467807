/*
 * Shows a bottom-sheet prompt with a single restart button that runs onRestart and then dismisses.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.lxj.xpopup.core.BottomPopupView

/**
 * 重启 App 提示弹窗
 */
class RestartAppPopup(
    context: Context,
    private val onRestart: () -> Unit
) : BottomPopupView(context) {

    private var btnRestart: TextView? = null

    override fun getImplLayoutId(): Int = R.layout.popup_restart_app

    /**
     * Drag is on but outside taps are off, set in popupInfo before super and applied again to the
     * container after it, so the sheet can be swiped away but a tap outside does not close it.
     */
    override fun initPopupContent() {
        // 允许下拉
        popupInfo.enableDrag = true
        // 点击外部不关闭
        popupInfo.isDismissOnTouchOutside = false
        super.initPopupContent()
        bottomPopupContainer?.enableDrag(true)
        bottomPopupContainer?.dismissOnTouchOutside(false)
    }

    override fun onCreate() {
        super.onCreate()
        btnRestart = findViewById(R.id.btn_restart)

        btnRestart?.setOnClickListener {
            onRestart.invoke()
            dismiss()
        }
    }
}
