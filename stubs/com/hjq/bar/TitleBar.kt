// Stand-in for the com.hjq.bar library (not served by any registry): only the members this app calls.
// A FrameLayout showing left / title / right texts. Optional XML attributes, looked up by name among
// the app's attrs: leftTitle, title, rightTitle, leftIcon (absent = appcompat back arrow, @null = none),
// rightIcon.
package com.hjq.bar

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources

class TitleBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val leftView: TextView = createItem(Gravity.START or Gravity.CENTER_VERTICAL, 15f, Color.parseColor("#666666"))
    private val titleView: TextView = createItem(Gravity.CENTER, 17f, Color.parseColor("#222222"))
    val rightView: TextView = createItem(Gravity.END or Gravity.CENTER_VERTICAL, 15f, Color.parseColor("#666666"))

    private var listener: OnTitleBarListener? = null

    init {
        minimumHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48f, resources.displayMetrics).toInt()
        titleView.maxLines = 1
        titleView.ellipsize = TextUtils.TruncateAt.END
        leftView.setOnClickListener { listener?.onLeftClick(this) }
        titleView.setOnClickListener { listener?.onTitleClick(this) }
        rightView.setOnClickListener { listener?.onRightClick(this) }

        setLeftTitle(readAttr(attrs, "leftTitle") { it.getText(0) })
        setTitle(readAttr(attrs, "title") { it.getText(0) })
        setRightTitle(readAttr(attrs, "rightTitle") { it.getText(0) })
        val leftIcon = if (attrs != null && (0 until attrs.attributeCount).any { attrs.getAttributeName(it) == "leftIcon" }) {
            readAttr(attrs, "leftIcon") { it.getDrawable(0) }
        } else {
            AppCompatResources.getDrawable(context, androidx.appcompat.R.drawable.abc_ic_ab_back_material)
        }
        leftView.setCompoundDrawablesRelativeWithIntrinsicBounds(leftIcon, null, null, null)
        setRightIcon(readAttr(attrs, "rightIcon") { it.getDrawable(0) })
    }

    private fun createItem(gravity: Int, textSizeSp: Float, color: Int): TextView {
        val padding = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15f, resources.displayMetrics).toInt()
        val view = TextView(context)
        view.gravity = Gravity.CENTER
        view.setPadding(padding, 0, padding, 0)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        view.setTextColor(color)
        addView(view, LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, gravity))
        return view
    }

    /**
     * An attribute name the app does not declare resolves to id 0 and gives null here, so that
     * text or icon stays unset, whereas the library reads attributes it declares itself.
     */
    private fun <T> readAttr(attrs: AttributeSet?, name: String, read: (TypedArray) -> T?): T? {
        val id = resources.getIdentifier(name, "attr", context.packageName)
        if (attrs == null || id == 0) return null
        val array = context.obtainStyledAttributes(attrs, intArrayOf(id))
        val value = read(array)
        array.recycle()
        return value
    }

    fun setOnTitleBarListener(listener: OnTitleBarListener?): TitleBar {
        this.listener = listener
        return this
    }

    fun setTitle(text: CharSequence?): TitleBar {
        titleView.text = text
        return this
    }

    fun setLeftTitle(text: CharSequence?): TitleBar {
        leftView.text = text
        return this
    }

    fun setRightTitle(text: CharSequence?): TitleBar {
        rightView.text = text
        return this
    }

    fun setRightTitleColor(color: Int): TitleBar {
        rightView.setTextColor(color)
        return this
    }

    fun setRightIcon(drawable: Drawable?): TitleBar {
        rightView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null)
        return this
    }
}
