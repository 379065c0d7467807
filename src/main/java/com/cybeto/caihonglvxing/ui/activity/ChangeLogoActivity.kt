/*
 * Lets the user pick a launcher icon from a three-column grid and switch the app to it. initView
 * rebuilds the list with a default entry first, followed by whichever drawables logo_1 to logo_27
 * exist, each paired with a launcher alias name. Tapping an item passes its alias to
 * LauncherIconManager.setSelectedAlias and then shows a restart popup that outside touches cannot
 * dismiss. Any exception along the way becomes a toast instead of a crash.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.LauncherIconManager
import com.cybeto.caihonglvxing.ui.adapter.LogoAdapter
import com.cybeto.caihonglvxing.ui.popup.RestartAppPopup
import com.lxj.xpopup.XPopup

/**
 * 更换Logo界面
 */
class ChangeLogoActivity : AppActivity() {

    private val rvLogoList: RecyclerView? by lazy { findViewById(R.id.rv_logo_list) }

    private var logoAdapter: LogoAdapter? = null
    private val logoList: MutableList<LogoAdapter.LogoItem> = mutableListOf()


    override fun getLayoutId(): Int {
        return R.layout.change_logo_activity
    }

    override fun initView() {
        // 初始化 Logo 列表
        initLogoList()
        // 设置适配器
        rvLogoList?.layoutManager = GridLayoutManager(this, 3)
        // The list is filled first, so it already holds its entries when it is handed to the
        // adapter.
        logoAdapter = LogoAdapter(this, logoList) { logoItem ->
            // 处理 Logo 点击事件
            changeAppIcon(logoItem)
        }
        rvLogoList?.adapter = logoAdapter
    }

    override fun initData() {
    }

    /**
     * 初始化 Logo 列表
     * 优先显示默认启动图标，然后显示 logo_1 到 logo_27
     */
    private fun initLogoList() {
        // Clearing first keeps a repeated call from appending a second copy of every entry.
        logoList.clear()
        
        // 第一个：默认启动图标（使用应用默认图标 R.mipmap.ic_launcher）
        // 别名使用 "com.cybeto.caihonglvxing.DefaultLauncher"（用于在 LauncherIconManager 中标识）
        logoList.add(LogoAdapter.LogoItem("default", "com.cybeto.caihonglvxing.DefaultLauncher", R.mipmap.ic_launcher))
        
        // 接下来：logo_1 到 logo_27，只添加存在的资源
        for (i in 1..27) {
            val resourceName = "logo_$i"
            // The alias follows the index, so logo_5 pairs with com.cybeto.caihonglvxing.Logo5.
            // LauncherIconManager receives it unchanged.
            val aliasName = "com.cybeto.caihonglvxing.Logo$i" // 别名名称
            val resId = resources.getIdentifier(
                resourceName,
                "drawable",
                packageName
            )
            // getIdentifier returns 0 for a missing drawable, so gaps are skipped rather than
            // shown. For example, if only logo_1 to logo_12 exist, the grid holds 13 items, the
            // default plus twelve, laid out in five rows.
            if (resId != 0) {
                logoList.add(LogoAdapter.LogoItem(resourceName, aliasName, resId))
            }
        }
    }

    /**
     * 切换应用图标
     */
    private fun changeAppIcon(logoItem: LogoAdapter.LogoItem) {
        try {
            val aliasName = logoItem.aliasName
            if (aliasName == null) {
                toast("图标配置错误")
                return
            }
            
            // 使用 LauncherIconManager 切换图标
            LauncherIconManager.setSelectedAlias(this, aliasName)
            // 显示重启应用弹框
            showRestartPopup()
        } catch (e: Exception) {
            e.printStackTrace()
            toast("更换图标失败: ${e.message}")
        }
    }
    /**
     * 重启应用弹框
     */
    private fun showRestartPopup() {
        val popup = RestartAppPopup(this) {
        }
        // Outside touches do not dismiss the popup, while dragging stays enabled.
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .enableDrag(true)
            .asCustom(popup)
            .show()
    }
    override fun getImmersionBottomView(): View? {
        return findViewById<View>(R.id.rv_logo_list)
    }
}
