/*
 * A LinearLayout that inflates panel_chat_more into itself and shows a grid of function cells,
 * four per row, in rv_more_functions. Callers build a list of MoreFunctionItem, for example with
 * getDefaultFunctions, and pass it to setFunctions. They register a callback with
 * setOnItemClickListener. The panel passes both calls to its private adapter, which owns a copy of
 * the list, binds each cell's icon and label, and calls the callback with the tapped item. The
 * adapter is created during construction, so the two setters can be called in either order.
 */
package com.cybeto.caihonglvxing.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R

/**
 * 更多面板视图，用于显示聊天面板中的功能列表（如照片、拍照、录像等）。
 *
 * 每个功能项以图标和标签呈现，点击事件通过回调返回选择的功能项。
 */
class MorePanelView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    companion object {
        // 功能类型常量
        const val FUNCTION_CAMERA = 1      // 照相
        const val FUNCTION_VIDEO = 2        // 视频
        const val FUNCTION_ALBUM = 3         // 相册
        const val FUNCTION_LOCATION = 4      // 位置
        const val FUNCTION_ACTIVITY = 5     // 活动
        const val FUNCTION_FILE = 6          // 文件
        const val FUNCTION_VOICE_CALL = 7    // 语音通话
        const val FUNCTION_VIDEO_CALL = 8    // 视频通话
        const val FUNCTION_FIRE_IMAGE = 9    // 阅后即焚（图片）

        /**
         * 获取默认功能列表
         */
        @JvmOverloads
        fun getDefaultFunctions(context: Context, isGroupChat: Boolean = false): List<MoreFunctionItem> {
            // Items appear in the order they are added: album, camera, video, file, location. A
            // group chat gets these 5 items, which fill a row of 4 plus 1. A one-to-one chat also
            // gets the burn-after-reading image item, which makes 6 items, shown as 4 plus 2.
            val functions = mutableListOf<MoreFunctionItem>()

            functions.add(MoreFunctionItem(FUNCTION_ALBUM, "照片", R.drawable.zhaopian))
            functions.add(MoreFunctionItem(FUNCTION_CAMERA, "拍照", R.drawable.paishe))
            functions.add(MoreFunctionItem(FUNCTION_VIDEO, "录像", R.drawable.luxiang))
            functions.add(MoreFunctionItem(FUNCTION_FILE, "文件", R.drawable.group_file))
            functions.add(MoreFunctionItem(FUNCTION_LOCATION, "位置", R.drawable.weizhi))

            // 单聊时添加阅后即焚功能
            if (!isGroupChat) {
                functions.add(MoreFunctionItem(FUNCTION_FIRE_IMAGE, "阅后即焚", R.drawable.yuehoujifeng))
            }

            return functions
        }
    }

    private val recyclerView: RecyclerView
    private var adapter: MoreFunctionAdapter? = null
    private var onItemClickListener: ((MoreFunctionItem) -> Unit)? = null

    init {
        // 加载布局
        LayoutInflater.from(context).inflate(R.layout.panel_chat_more, this, true)

        // This lookup has to come after the inflate call. attachToRoot is true, so the grid
        // becomes a child of this view and only then can be found.
        recyclerView = findViewById(R.id.rv_more_functions)

        setupRecyclerView()
    }

    /**
     * 初始化RecyclerView
     */
    private fun setupRecyclerView() {
        // 使用GridLayoutManager，4列
        recyclerView.layoutManager = GridLayoutManager(context, 4)

        // The adapter is assigned once here, so the ?. calls in the setters always reach it after
        // construction.
        adapter = MoreFunctionAdapter()
        recyclerView.adapter = adapter
    }

    /**
     * 设置功能列表
     */
    fun setFunctions(functions: List<MoreFunctionItem>) {
        adapter?.setData(functions)
    }

    /**
     * 设置功能项点击监听器
     */
    fun setOnItemClickListener(listener: (MoreFunctionItem) -> Unit) {
        this.onItemClickListener = listener
        adapter?.setOnItemClickListener(listener)
    }

    /**
     * 功能项数据类
     */
    data class MoreFunctionItem(
        val id: Int,           // 功能ID
        val name: String,      // 功能名称
        val iconRes: Int       // 图标资源ID
    )

    /**
     * 功能列表适配器
     */
    private class MoreFunctionAdapter : RecyclerView.Adapter<MoreFunctionViewHolder>() {

        private val data = mutableListOf<MoreFunctionItem>()
        private var onItemClickListener: ((MoreFunctionItem) -> Unit)? = null

        /**
         * This replaces the adapter's own list instead of keeping the caller's list. Later changes
         * to the passed list do not show until setData is called again. notifyDataSetChanged then
         * rebinds every cell.
         */
        fun setData(newData: List<MoreFunctionItem>) {
            data.clear()
            data.addAll(newData)
            notifyDataSetChanged()
        }

        fun setOnItemClickListener(listener: (MoreFunctionItem) -> Unit) {
            this.onItemClickListener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MoreFunctionViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_chat_more_function, parent, false)
            return MoreFunctionViewHolder(view)
        }

        override fun onBindViewHolder(holder: MoreFunctionViewHolder, position: Int) {
            val item = data[position]
            holder.bind(item)
            // The click handler is set again on each bind, so a recycled cell reports its current
            // item. The listener is read when the tap happens, not when the cell is bound, so a
            // listener set after binding is still used.
            holder.itemView.setOnClickListener {
                onItemClickListener?.invoke(item)
            }
        }

        override fun getItemCount(): Int = data.size
    }

    /**
     * ViewHolder
     */
    private class MoreFunctionViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Both ids must exist in item_chat_more_function, or these lookups fail when the holder is
         * created.
         */
        private val ivIcon: ImageView = itemView.findViewById(R.id.iv_function_icon)
        private val tvName: TextView = itemView.findViewById(R.id.tv_function_name)

        fun bind(item: MoreFunctionItem) {
            ivIcon.setImageResource(item.iconRes)
            tvName.text = item.name
        }
    }
}
