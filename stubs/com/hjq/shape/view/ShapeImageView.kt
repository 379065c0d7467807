// Stand-in for the com.hjq.shape library (not served by any registry): only the members this app calls.
// A plain AppCompatImageView; shape attributes are not read (the app only uses it as an ImageView).
package com.hjq.shape.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class ShapeImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr)
