/*
 * Shows a bottom popup that guides the user to location permission settings. It has a cancel
 * button and a settings button. Users can drag it, but tapping outside does not close it. Each
 * button runs its callback first and then dismisses the popup.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.lxj.xpopup.core.BottomPopupView

/**
 * 位置权限设置引导 Popup
 */
class LocationPermissionPopup(
    context: Context,
    private val onConfirm: () -> Unit,
    private val onCancel: (() -> Unit)? = null
) : BottomPopupView(context) {

    override fun getImplLayoutId(): Int = R.layout.popup_location_permission
    
    override fun initPopupContent() {
        // 启用XPopup的拖拽功能
        popupInfo.enableDrag = true
        popupInfo.isDismissOnTouchOutside = false
        super.initPopupContent()
        
        // 配置XPopup拖拽
        bottomPopupContainer?.enableDrag(true)
        bottomPopupContainer?.dismissOnTouchOutside(false)
    }
    
    private var btnCancel: TextView? = null
    private var btnSetting: TextView? = null

    override fun onCreate() {
        super.onCreate()
        
        btnCancel = findViewById(R.id.btn_cancel)
        btnSetting = findViewById(R.id.btn_setting)
        
        // onCancel is optional. When it is null, cancel just closes the popup.
        btnCancel?.setOnClickListener {
            onCancel?.invoke()
            dismiss()
        }
        
        btnSetting?.setOnClickListener {
            // Running the callback before dismiss lets it start the settings screen while the
            // popup is still attached.
            onConfirm()
            dismiss()
        }
    }
}
