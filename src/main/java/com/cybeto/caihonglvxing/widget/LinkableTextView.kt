/*
 * Scans plain text for phone-number patterns and wraps each match in a ClickableSpan that opens
 * the dialer with the number, dashes removed. LinkMovementMethod is set so those spans receive
 * taps.
 */
package com.cybeto.caihonglvxing.widget

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import timber.log.Timber

/**
 *    desc   : 电话号码可点击（跳转拨号）的 TextView
 */
class LinkableTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    companion object {
        /** 手机号、400/800 服务热线、带区号的座机号、95 开头的客服号 */
        private val PHONE_PATTERN = Regex("1[3-9]\\d{9}|[48]00-?\\d{3}-?\\d{4}|0\\d{2,3}-?\\d{7,8}|95\\d{3,6}")
    }

    /**
     * 设置文本，并把其中的电话号码变成可点击的拨号链接
     */
    fun setTextWithPhoneLinks(text: String) {
        val spannable = SpannableString(text)
        // findAll returns non-overlapping matches, and at each position the alternatives are tried
        // in order, so the mobile pattern wins wherever it fits.
        for (match in PHONE_PATTERN.findAll(text)) {
            val number = match.value
            spannable.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    try {
                        // FLAG_ACTIVITY_NEW_TASK lets the dial intent start even when the widget's
                        // context is not an Activity. A failure, for example when no app handles
                        // ACTION_DIAL, is logged rather than thrown.
                        widget.context.startActivity(
                            Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number.replace("-", "")))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        )
                    } catch (e: Exception) {
                        Timber.e(e, "LinkableTextView 打开拨号失败")
                    }
                }
            }, match.range.first, match.range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        setText(spannable)
        movementMethod = LinkMovementMethod.getInstance()
    }
}
