/*
 * Shows an XPopup attach popup whose rows are built when it is created, one for each MenuItem in
 * the caller's list and in the same order. Each row shows the item's icon and title. Tapping a row
 * closes the popup and hands that item back through onItemClick. The popup never reads the item's
 * type itself; the caller decides what each TYPE_ value does.
 */
package com.cybeto.caihonglvxing.ui.popup

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.lxj.xpopup.core.AttachPopupView

/**
 * 聊天消息菜单弹窗
 */
class ChatMessageMenuPopup(
    context: Context,
    private val menuItems: List<MenuItem>,
    private val onItemClick: (MenuItem) -> Unit
) : AttachPopupView(context) {

    /**
     * Describes one menu row. The type is only passed back to the caller unchanged. The title is
     * shown as given, and iconRes must be a drawable resource id.
     */
    data class MenuItem(
        val type: Int,
        val title: String,
        val iconRes: Int
    ) {
        companion object {
            const val TYPE_COPY = 1
            const val TYPE_REPORT = 2
            const val TYPE_DELETE = 3
            const val TYPE_WITHDRAW = 4
            const val TYPE_QUOTE = 5
        }
    }

    override fun getImplLayoutId(): Int = R.layout.popup_chat_message_menu

    override fun onCreate() {
        super.onCreate()
        
        // 获取菜单容器
        val menuContainer = findViewById<LinearLayout>(R.id.ll_chat_menu_container)
        
        // If the layout has no such container, the popup opens with no rows. Any views already in
        // it are removed first, so only the given items show.
        menuContainer?.let { container ->
            container.removeAllViews()
            
            // 动态创建菜单项
            val inflater = LayoutInflater.from(context)
            // An empty menuItems list leaves the container empty.
            menuItems.forEach { item ->
                val menuItemView = inflater.inflate(R.layout.item_chat_message_menu, container, false)
                
                val iconView = menuItemView.findViewById<ImageView>(R.id.iv_menu_icon)
                val titleView = menuItemView.findViewById<TextView>(R.id.tv_menu_title)
                
                iconView.setImageResource(item.iconRes)
                titleView.text = item.title
                
                menuItemView.setOnClickListener {
                    // The popup is dismissed before the callback runs, so a callback that opens
                    // another view does so after this menu has started to close.
                    dismiss()
                    onItemClick(item)
                }
                
                container.addView(menuItemView)
            }
        }
    }
}
