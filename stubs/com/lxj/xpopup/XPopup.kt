// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
package com.lxj.xpopup

import android.content.Context
import android.view.View
import android.widget.ImageView
import com.lxj.xpopup.core.BasePopupView
import com.lxj.xpopup.core.ImageViewerPopupView
import com.lxj.xpopup.core.PopupInfo
import com.lxj.xpopup.enums.PopupAnimation
import com.lxj.xpopup.enums.PopupPosition
import com.lxj.xpopup.impl.ConfirmPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener
import com.lxj.xpopup.interfaces.OnSrcViewUpdateListener
import com.lxj.xpopup.util.SmartGlideImageLoader

class XPopup private constructor() {

    class Builder(private val context: Context) {

        private val popupInfo = PopupInfo()

        fun dismissOnTouchOutside(dismiss: Boolean): Builder = apply { popupInfo.isDismissOnTouchOutside = dismiss }

        fun dismissOnBackPressed(dismiss: Boolean): Builder = apply { popupInfo.isDismissOnBackPressed = dismiss }

        fun enableDrag(enable: Boolean): Builder = apply { popupInfo.enableDrag = enable }

        fun hasShadowBg(hasShadowBg: Boolean): Builder = apply { popupInfo.hasShadowBg = hasShadowBg }

        fun atView(view: View): Builder = apply { popupInfo.atView = view }

        fun popupPosition(position: PopupPosition): Builder = apply { popupInfo.popupPosition = position }

        fun popupAnimation(animation: PopupAnimation): Builder = apply { popupInfo.popupAnimation = animation }

        fun maxWidth(maxWidth: Int): Builder = apply { popupInfo.maxWidth = maxWidth }

        fun popupWidth(width: Int): Builder = apply { popupInfo.popupWidth = width }

        fun offsetY(offsetY: Int): Builder = apply { popupInfo.offsetY = offsetY }

        fun isDestroyOnDismiss(destroy: Boolean): Builder = apply { popupInfo.isDestroyOnDismiss = destroy }

        fun autoOpenSoftInput(open: Boolean): Builder = apply { popupInfo.autoOpenSoftInput = open }

        fun autoFocusEditText(focus: Boolean): Builder = apply { popupInfo.autoFocusEditText = focus }

        fun moveUpToKeyboard(moveUp: Boolean): Builder = apply { popupInfo.moveUpToKeyboard = moveUp }

        fun asCustom(popupView: BasePopupView?): BasePopupView {
            val popup = requireNotNull(popupView) { "popupView is null" }
            popup.popupInfo = popupInfo
            return popup
        }

        fun asConfirm(
            title: CharSequence?,
            content: CharSequence?,
            cancelBtnText: CharSequence?,
            confirmBtnText: CharSequence?,
            confirmListener: OnConfirmListener?,
            cancelListener: OnCancelListener?,
            isHideCancel: Boolean
        ): ConfirmPopupView {
            val popup = ConfirmPopupView(
                context, title, content, cancelBtnText, confirmBtnText, confirmListener, cancelListener, isHideCancel
            )
            popup.popupInfo = popupInfo
            return popup
        }

        fun asImageViewer(srcView: ImageView, url: Any?, imageLoader: SmartGlideImageLoader): ImageViewerPopupView {
            return imageViewer(listOf(url), 0, null, imageLoader)
        }

        fun asImageViewer(
            srcView: ImageView,
            currentPosition: Int,
            urls: List<Any>,
            srcViewUpdateListener: OnSrcViewUpdateListener?,
            imageLoader: SmartGlideImageLoader
        ): ImageViewerPopupView {
            return imageViewer(urls, currentPosition, srcViewUpdateListener, imageLoader)
        }

        /**
         * Neither asImageViewer overload passes srcView on. So in this stub the viewer opens
         * without the transition from and back to the clicked ImageView that XPopup plays.
         */
        private fun imageViewer(
            urls: List<Any?>,
            position: Int,
            listener: OnSrcViewUpdateListener?,
            imageLoader: SmartGlideImageLoader
        ): ImageViewerPopupView {
            val popup = ImageViewerPopupView(context, urls, position, listener, imageLoader)
            popup.popupInfo = popupInfo
            return popup
        }
    }
}
