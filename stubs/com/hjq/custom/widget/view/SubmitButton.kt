// Stand-in for the com.hjq.custom widget library (not served by any registry): only the members this app calls.
package com.hjq.custom.widget.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.util.AttributeSet
import android.view.animation.CycleInterpolator
import androidx.appcompat.widget.AppCompatButton

/**
 * Submit button with progress, error and success states: progress disables it and shows "…",
 * error shows its text again in red for a while and shakes it, success keeps it disabled.
 */
class SubmitButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyleAttr) {

    private var normalText: CharSequence? = null
    private val normalTextColors: ColorStateList = textColors
    private val resetRunnable = Runnable { setTextColor(normalTextColors) }

    fun showProgress() {
        if (normalText == null) {
            normalText = text
        }
        isEnabled = false
        text = "…"
    }

    fun showError(delay: Long) {
        restoreText()
        isEnabled = true
        setTextColor(Color.RED)
        removeCallbacks(resetRunnable)
        postDelayed(resetRunnable, delay)
        animate().translationX(dp(6f)).setInterpolator(CycleInterpolator(3f)).setDuration(400)
            .withEndAction { translationX = 0f }.start()
    }

    fun showSucceed() {
        restoreText()
        isEnabled = false
    }

    private fun restoreText() {
        normalText?.let { text = it }
        normalText = null
    }

    private fun dp(value: Float): Float = value * resources.displayMetrics.density

    override fun onDetachedFromWindow() {
        removeCallbacks(resetRunnable)
        super.onDetachedFromWindow()
    }
}
