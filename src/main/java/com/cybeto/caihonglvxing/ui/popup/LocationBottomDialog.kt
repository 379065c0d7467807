/*
 * Shows a bottom popup with a search box and a list of PoiItem results. XPopup's own dragging and
 * tap-outside dismissal are turned off. Instead, a BottomSheetBehavior on the inner sheet moves it
 * between a 30% peek and a 60% full height of the screen. Typing, or pressing the search key,
 * sends the trimmed text to onSearch. The caller then pushes results back through updatePOIList,
 * and a tapped row is passed to onItemClick. Touches outside the sheet are passed through to what
 * lies beneath.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.graphics.Rect
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.PoiItem
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.ui.adapter.LocationAdapter
import com.lxj.xpopup.core.BottomPopupView

/**
 * 位置选择底部抽屉
 * 使用自定义的BottomSheetBehavior实现BottomSheet
 */
class LocationBottomDialog(
    context: Context,
    private val onItemClick: (PoiItem) -> Unit,
    private val onSearch: (String) -> Unit
) : BottomPopupView(context) {
    
    /**
     * Screen height in pixels, read once on first use.
     */
    private val screenHeight: Int by lazy {
        context.resources.displayMetrics.heightPixels
    }
    
    /**
     * Collapsed peek height. For example, on a 2400 px screen this is 720.
     */
    private val minHeightValue: Int by lazy {
        (screenHeight * 0.3f).toInt()
    }
    
    /**
     * Expanded sheet height. On a 2400 px screen this is 1440. Both getMaxHeight and
     * getPopupHeight return it, so the XPopup container matches the sheet.
     */
    private val maxHeightValue: Int by lazy {
        (screenHeight * 0.6f).toInt()
    }
    
    private var bottomSheetBehavior: BottomSheetBehavior<View>? = null
    private var bottomSheet: View? = null
    private var dragIndicator: View? = null
    
    override fun getImplLayoutId(): Int = R.layout.dialog_location_bottom
    
    override fun getMaxHeight(): Int = maxHeightValue
    
    override fun getPopupHeight(): Int = maxHeightValue
    
    override fun initPopupContent() {
        // 禁用XPopup的默认拖拽，使用自定义BottomSheetBehavior
        popupInfo.enableDrag = false
        // Drag and outside-dismiss are turned off both in popupInfo and directly on the container,
        // so only the BottomSheetBehavior responds to drags.
        popupInfo.isDismissOnTouchOutside = false
        // The keyboard is not opened when the popup shows.
        popupInfo.autoOpenSoftInput = false
        super.initPopupContent()
        
        // 确保XPopup容器不拦截触摸事件
        bottomPopupContainer?.enableDrag(false)
        bottomPopupContainer?.dismissOnTouchOutside(false)
    }
    
    private var etSearch: EditText? = null
    private var rvLocations: RecyclerView? = null
    private var adapter: LocationAdapter? = null
    
    override fun onCreate() {
        super.onCreate()
        
        etSearch = findViewById(R.id.et_search)
        rvLocations = findViewById(R.id.rv_locations)
        dragIndicator = findViewById(R.id.drag_indicator)
        bottomSheet = findViewById(R.id.bottom_sheet)
        
        // 初始化BottomSheetBehavior
        bottomSheet?.let { sheet ->
            // 使用 layoutParams 设置高度为最大高度
            val params = sheet.layoutParams
            // The sheet always takes the full 60% height. When collapsed, only peekHeight of it
            // stays visible.
            params.height = maxHeightValue
            sheet.layoutParams = params
            
            // 初始化BottomSheetBehavior
            bottomSheetBehavior = BottomSheetBehavior.from(sheet).apply {
                // Because the sheet cannot be hidden, dragging down stops at the collapsed peek,
                // and the dialog can only be closed by code.
                isHideable = false  // 默认显示，不能方向下滑隐藏
                peekHeight = minHeightValue  // 收起时显示 30% 高度
                state = BottomSheetBehavior.STATE_COLLAPSED  // 默认收拾状态
            }
        }
        
        // 初始化RecyclerView
        adapter = LocationAdapter { poiItem ->
            onItemClick(poiItem)
        }
        
        rvLocations?.apply {
            layoutManager = LinearLayoutManager(this@LocationBottomDialog.context)
            adapter = this@LocationBottomDialog.adapter
        }
        
        // 设置搜索框文本监听（自动搜索）
        etSearch?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            
            override fun afterTextChanged(s: Editable?) {
                val keyword = s.toString().trim()
                // This runs on every edit, including when the text becomes empty. Because of that,
                // clearSearch also triggers onSearch with an empty string.
                onSearch(keyword)
            }
        })
        
        // 设置搜索框回车键监听（立即搜索）
        etSearch?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                // Pressing the search key repeats the search right away with the current text,
                // then drops focus from the box.
                val keyword = etSearch?.text.toString().trim()
                onSearch(keyword)
                etSearch?.clearFocus()
                true
            } else {
                false
            }
        }
        
        // 防止软键盘自动弹出
        bottomSheet?.isFocusableInTouchMode = true
        // The sheet takes focus so the EditText does not grab it. The posted clearFocus runs after
        // layout in case the box gained focus anyway.
        bottomSheet?.requestFocus()
        etSearch?.post {
            etSearch?.clearFocus()
        }
        
        // 点击拖拽指示器可以展开/收缩
        dragIndicator?.setOnClickListener {
            // Any state other than expanded, including dragging or settling, goes to expanded.
            // Expanded goes back to collapsed.
            bottomSheetBehavior?.let { behavior ->
                behavior.state = if (behavior.state == BottomSheetBehavior.STATE_EXPANDED) {
                    BottomSheetBehavior.STATE_COLLAPSED
                } else {
                    BottomSheetBehavior.STATE_EXPANDED
                }
            }
        }
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // 检查触摸点是否在 BottomSheet 区域内
        val sheet = bottomSheet ?: return super.onTouchEvent(event)
        
        val rect = Rect()
        // Both the visible rect and rawX/rawY are in screen coordinates, so they can be compared
        // directly.
        sheet.getGlobalVisibleRect(rect)
        
        // 如果触摸点不在 BottomSheet 内，让底层 Activity 处理
        if (!rect.contains(event.rawX.toInt(), event.rawY.toInt())) {
            // A touch outside the sheet is handed on and not consumed, so the screen below stays
            // usable while the dialog is open.
            passTouchThrough(event)
            return false
        }
        
        // 触摸点在 BottomSheet 内，让 BottomSheetBehavior 和子 View 处理
        return super.onTouchEvent(event)
    }
    
    /**
     * 更新POI列表数据
     */
    fun updatePOIList(pois: List<PoiItem>) {
        // Replaces the list contents. Before onCreate the adapter is null, so this call does
        // nothing.
        adapter?.setData(pois)
    }
    
    /**
     * 清空搜索框
     */
    fun clearSearch() {
        // Setting empty text fires afterTextChanged, which calls onSearch with an empty keyword.
        etSearch?.setText("")
    }
}
