// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// The options a popup is shown with; XPopup.Builder fills them in.
package com.lxj.xpopup.core

import android.view.View
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.enums.PopupPosition

class PopupInfo {
    var isDismissOnTouchOutside: Boolean = true
    var isDismissOnBackPressed: Boolean = true
    var enableDrag: Boolean = true
    var hasShadowBg: Boolean = true
    var atView: View? = null
    var popupPosition: PopupPosition? = null
    var popupAnimation: PopupAnimation? = null
    var maxWidth: Int = 0
    var popupWidth: Int = 0
    var offsetY: Int = 0
    var isDestroyOnDismiss: Boolean = false
    var autoOpenSoftInput: Boolean = false
    var autoFocusEditText: Boolean = true
    var moveUpToKeyboard: Boolean = true
}
