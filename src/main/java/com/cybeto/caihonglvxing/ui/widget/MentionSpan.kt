/*
 * Colors a mention green and carries its userId and isAll flag.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.graphics.Color
import android.text.style.ForegroundColorSpan

class MentionSpan(val userId: String, val isAll: Boolean = false) : ForegroundColorSpan(Color.parseColor("#00C853"))
