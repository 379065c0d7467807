// Stand-in for the com.hjq.shape library (not served by any registry): only the members this app calls.
// A plain LinearLayout; shape attributes are not read (the app only uses it as a LinearLayout).
package com.hjq.shape.layout

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout

class ShapeLinearLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr)
