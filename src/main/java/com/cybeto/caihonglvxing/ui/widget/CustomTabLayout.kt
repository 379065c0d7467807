/*
 * Builds a horizontal row of single-line text tabs and keeps at most one of them styled as
 * selected. Text sizes, colours and indicator dimensions start from code defaults converted to
 * pixels, and XML attributes read once in init can override them. addTab appends a TextView whose
 * click handler finds its own position and calls selectTab. The first tab added is selected on a
 * posted callback without notifying the listener. selectTab restyles the old and new TextViews,
 * records the new position, posts a measurement of the new tab to set the indicator bounds, and
 * then reports the position to the listener if asked.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

import com.cybeto.caihonglvxing.R

class CustomTabLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    /**
     * Equality covers both fields because this is a data class, so two tabs with the same title
     * still differ by their TextView and indexOf in the click handler finds the right one.
     */
    private data class TabItem(
        val title: String,
        var view: TextView? = null
    )

    private val tabs = mutableListOf<TabItem>()
    /**
     * -1 means nothing is selected yet, so the first selectTab(0) passes the same-position check.
     */
    private var selectedPosition = -1

    // 默认的文字大小(单位SP)
    private val defaultSelectedTextSizeSp = 18f  // 选中标签的默认文字大小为18SP
    private val defaultUnselectedTextSizeSp = 15f  // 未选中标签的默认文字大小为15SP

    // 将默认的文字大小(SP)转换为像素(PX)，用于实际的绘制
    private var selectedTextSizePx = 0f
    /**
     * Both hold pixels: init fills them from spToPx, then getDimension may replace them with XML
     * values that are already in pixels.
     */
    private var unselectedTextSizePx = 0f

    // 选中状态的文字颜色，默认为常见文本颜色
    private var selectedTextColor = 0
    // 未选中状态的文字颜色，默认为次级文本颜色
    private var unselectedTextColor = 0

    // 下划线指示器的颜色
    private var indicatorColor = 0
    // 下划线指示器的宽度(像素)
    private var indicatorWidthPx = 0f
    // 下划线指示器的高度(像素)
    private var indicatorHeightPx = 0f

    private val indicatorPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    // 下划线的左边界X坐标
    private var indicatorLeft = 0f
    // 下划线的右边界X坐标
    private var indicatorRight = 0f

    private var onTabSelectedListener: ((Int) -> Unit)? = null

    /**
     * The code defaults must be set first because each typedArray getter below takes the current
     * value as its fallback when the attribute is absent.
     */
    init {
        // 设置默认值，转换SP为PX以便在代码中实际使用
        selectedTextSizePx = spToPx(defaultSelectedTextSizeSp)
        unselectedTextSizePx = spToPx(defaultUnselectedTextSizeSp)
        selectedTextColor = this.resources.getColor(R.color.common_text_color)
        unselectedTextColor = this.resources.getColor(R.color.SecondLabelColor)
        indicatorColor = Color.parseColor("#4CD964") // 绿色指示器
        indicatorWidthPx = dpToPx(20f)             // 指示器宽度设为20dp
        indicatorHeightPx = dpToPx(2f)            // 指示器高度设为2dp

        orientation = HORIZONTAL
        // A LinearLayout skips onDraw by default, so this lets invalidate() reach onDraw.
        setWillNotDraw(false)

        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomTabLayout)
        // 如果自定义属性存在以下这些属性，则从XML中获取；否则使用上面设置的默认值
        selectedTextColor = typedArray.getColor(
            R.styleable.CustomTabLayout_selectedTextColor,
            selectedTextColor
        )
        unselectedTextColor = typedArray.getColor(
            R.styleable.CustomTabLayout_unselectedTextColor,
            unselectedTextColor
        )
        indicatorColor = typedArray.getColor(
            R.styleable.CustomTabLayout_indicatorColor,
            indicatorColor
        )
        // Example: an XML value of 18sp at a scaled density of 2 comes back as 36px, matching what
        // spToPx gives for the default.
        selectedTextSizePx = typedArray.getDimension(
            R.styleable.CustomTabLayout_selectedTextSize,
            selectedTextSizePx
        )
        unselectedTextSizePx = typedArray.getDimension(
            R.styleable.CustomTabLayout_unselectedTextSize,
            unselectedTextSizePx
        )
        indicatorWidthPx = typedArray.getDimension(
            R.styleable.CustomTabLayout_indicatorWidth,
            indicatorWidthPx
        )
        indicatorHeightPx = typedArray.getDimension(
            R.styleable.CustomTabLayout_indicatorHeight,
            indicatorHeightPx
        )
        typedArray.recycle()

        // The paint colour is applied only after the XML read, so an overridden indicatorColor
        // takes effect.
        indicatorPaint.color = indicatorColor
    }

    /**
     * Tabs and child views are added in step, so an index in tabs is also the child index.
     */
    fun addTab(title: String) {
        val tabItem = TabItem(title)
        tabs.add(tabItem)

        val tabView = TextView(context).apply {
            text = title
            gravity = Gravity.CENTER
            // At a density of 3 this pads 48px left and right and 24px top and bottom.
            setPadding(dp(16), dp(8), dp(16), dp(8))
            isSingleLine = true
            ellipsize = TextUtils.TruncateAt.END
            // 初始未选中状态样式
            setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedTextSizePx)
            setTextColor(unselectedTextColor)
            setTypeface(Typeface.DEFAULT)
            setOnClickListener {
                // The position is looked up at click time rather than captured when the tab is
                // added.
                val itemPos = tabs.indexOf(tabItem)
                selectTab(itemPos)
            }
        }

        tabItem.view = tabView
        addView(tabView)

        // 第一次添加直接选中
        if (tabs.size == 1) {
            // Posted so the selection runs after the current message, and notify is false, so the
            // listener never hears about this initial selection.
            post {
                selectTab(0, notify = false)
            }
        }
    }

    fun selectTab(position: Int, notify: Boolean = true) {
        if (position < 0 || position >= tabs.size) return
        // Clicking the tab that is already selected does nothing and does not call the listener
        // again.
        if (position == selectedPosition) return

        val oldPos = selectedPosition
        selectedPosition = position

        // 更新旧选项
        if (oldPos >= 0) {
            tabs.getOrNull(oldPos)?.view?.apply {
                setTextSize(TypedValue.COMPLEX_UNIT_PX, unselectedTextSizePx)
                setTextColor(unselectedTextColor)
                setTypeface(Typeface.DEFAULT)
            }
        }

        // 更新新选项
        tabs.getOrNull(selectedPosition)?.view?.apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, selectedTextSizePx)
            setTextColor(selectedTextColor)
            setTypeface(Typeface.DEFAULT_BOLD)

            // 更新下划线指示器位置
            // 在post中，确保View完成布局后，能正确获取其位置和宽度
            post {
                // 计算下划线的起始和结束位置（居中显示在文字下方）
                indicatorLeft = left.toFloat() + (width - indicatorWidthPx)/2
                indicatorRight = indicatorLeft + indicatorWidthPx
                this@CustomTabLayout.invalidate()
            }
        }

        if (notify) {
            // The listener runs before the posted indicator update, so it sees the new position
            // while indicatorLeft still holds the old value.
            onTabSelectedListener?.invoke(selectedPosition)
        }
    }

    fun setOnTabSelectedListener(listener: (Int) -> Unit) {
        onTabSelectedListener = listener
    }

    fun getCurrentPosition() = selectedPosition

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
    }

    /**
     * 将dp值转换为像素值(int)
     */
    private fun dp(dp: Int): Int {
        // Truncates toward zero: 8dp at a density of 1.75 gives 14px.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * 将SP值转换为像素值(float)
     */
    private fun spToPx(sp: Float): Float {
        // SP uses the font-scaled density, so these sizes follow the user's text-size setting.
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_SP,
            sp,
            resources.displayMetrics
        )
    }

    /**
     * 将dp值转换为像素值(float)
     */
    private fun dpToPx(dp: Float): Float {
        return TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            dp,
            resources.displayMetrics
        )
    }
}
