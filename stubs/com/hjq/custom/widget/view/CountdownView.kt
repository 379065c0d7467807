// Stand-in for the com.hjq.custom widget library (not served by any registry): only the members this app calls.
package com.hjq.custom.widget.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** Text button that, once started, is disabled and counts 60 seconds down before showing its text again. */
class CountdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr), Runnable {

    private var remainingSeconds = 0
    private var originalText: CharSequence? = null

    fun start() {
        if (remainingSeconds == 0) {
            originalText = text
        }
        removeCallbacks(this)
        remainingSeconds = TOTAL_SECONDS
        isEnabled = false
        run()
    }

    override fun run() {
        if (remainingSeconds == 0) {
            text = originalText
            isEnabled = true
            return
        }
        text = "${remainingSeconds}秒"
        remainingSeconds--
        postDelayed(this, 1000)
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(this)
        super.onDetachedFromWindow()
    }

    private companion object {
        const val TOTAL_SECONDS = 60
    }
}
