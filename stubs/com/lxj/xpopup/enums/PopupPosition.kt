// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
package com.lxj.xpopup.enums

enum class PopupPosition {
    Top,
    Bottom
}
