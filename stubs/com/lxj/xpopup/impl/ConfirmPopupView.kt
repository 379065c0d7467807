// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// The popup behind XPopup.Builder.asConfirm: title, message, cancel and confirm buttons, built in code.
package com.lxj.xpopup.impl

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import com.lxj.xpopup.core.CenterPopupView
import com.lxj.xpopup.interfaces.OnCancelListener
import com.lxj.xpopup.interfaces.OnConfirmListener

class ConfirmPopupView internal constructor(
    context: Context,
    private val title: CharSequence?,
    private val content: CharSequence?,
    private val cancelText: CharSequence?,
    private val confirmText: CharSequence?,
    private val confirmListener: OnConfirmListener?,
    private val cancelListener: OnCancelListener?,
    private val isHideCancel: Boolean
) : CenterPopupView(context) {

    override fun initPopupContent() {
        super.initPopupContent()
        val density = resources.displayMetrics.density
        val box = LinearLayout(context)
        box.orientation = LinearLayout.VERTICAL
        box.setPadding((20 * density).toInt(), (20 * density).toInt(), (20 * density).toInt(), (12 * density).toInt())
        box.background = GradientDrawable().apply {
            setColor(Color.WHITE)
            cornerRadius = 12 * density
        }

        val titleView = TextView(context)
        titleView.text = title
        titleView.textSize = 17f
        titleView.setTextColor(Color.BLACK)
        titleView.setTypeface(titleView.typeface, Typeface.BOLD)
        titleView.gravity = Gravity.CENTER
        titleView.visibility = if (title.isNullOrEmpty()) View.GONE else View.VISIBLE
        box.addView(titleView)

        // This line keeps its padding even when content is null or empty, whereas XPopup's confirm
        // popup hides an empty content view.
        val contentView = TextView(context)
        contentView.text = content
        contentView.textSize = 15f
        contentView.setTextColor(0xFF666666.toInt())
        contentView.gravity = Gravity.CENTER
        contentView.setPadding(0, (12 * density).toInt(), 0, (16 * density).toInt())
        box.addView(contentView)

        val buttons = LinearLayout(context)
        buttons.orientation = LinearLayout.HORIZONTAL
        val cancelButton = createButton(cancelText ?: "取消", 0xFF666666.toInt(), density)
        cancelButton.visibility = if (isHideCancel) View.GONE else View.VISIBLE
        cancelButton.setOnClickListener {
            cancelListener?.onCancel()
            dismiss()
        }
        val confirmButton = createButton(confirmText ?: "确定", 0xFF1E88E5.toInt(), density)
        confirmButton.setOnClickListener {
            confirmListener?.onConfirm()
            dismiss()
        }
        buttons.addView(cancelButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        buttons.addView(confirmButton, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        box.addView(buttons)

        box.layoutParams = FrameLayout.LayoutParams(
            (resources.displayMetrics.widthPixels * 0.8f).toInt(),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        addPopupContent(box, Gravity.CENTER)
    }

    private fun createButton(text: CharSequence, color: Int, density: Float): TextView {
        val button = TextView(context)
        button.text = text
        button.textSize = 16f
        button.setTextColor(color)
        button.gravity = Gravity.CENTER
        button.setPadding(0, (10 * density).toInt(), 0, (10 * density).toInt())
        return button
    }
}
