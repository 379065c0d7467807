/*
 * Hosts the app's four-tab home screen, which pairs a ViewPager of fragments with a bottom
 * RecyclerView navigation bar. Navigation items and pager fragments are added in the same order,
 * so index 0 is the post tab, 1 explore, 2 message and 3 mine. Tab changes come from three
 * sources: a fragment class passed through the launch intent, a saved pager index restored after
 * recreation, and taps on the navigation bar. Each resume also connects the WebSocket for
 * logged-in users. The class also holds permission prompt and request helpers built on XPopup and
 * XXPermissions.
 */
package com.cybeto.caihonglvxing.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.app.AppFragment
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.ui.adapter.common.NavigationAdapter
import com.cybeto.caihonglvxing.ui.fragment.home.HomeExploreFragment
import com.cybeto.caihonglvxing.ui.fragment.home.HomeMessageFragment
import com.cybeto.caihonglvxing.ui.fragment.home.HomeMineFragment
import com.cybeto.caihonglvxing.ui.fragment.home.HomePostFragment
import com.cybeto.caihonglvxing.ui.popup.PermissionRequestPopup
import com.hjq.base.BasePagerAdapter
import com.hjq.core.ktx.createIntent
import com.hjq.core.manager.ActivityManager
import com.hjq.core.tools.DoubleClickTools
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lxj.xpopup.XPopup

class HomeActivity : AppActivity(), NavigationAdapter.OnNavigationListener {

    companion object {

        /**
         * Bundle key for the pager index that onSaveInstanceState writes and
         * onRestoreInstanceState reads back.
         */
        private const val INTENT_KEY_IN_FRAGMENT_INDEX: String = "fragmentIndex"
        /**
         * Intent extra key that start writes and onNewIntent reads; the value is the Class object
         * of the fragment to show.
         */
        private const val INTENT_KEY_IN_FRAGMENT_CLASS: String = "fragmentClass"

        @JvmOverloads
        fun start(context: Context, fragmentClass: Class<out AppFragment<*>?>? = HomePostFragment::class.java) {
            val intent: Intent = createIntent(context, HomeActivity::class.java)
            // The Class is stored as a Serializable extra; onNewIntent turns it back into a pager
            // index through the pager adapter.
            intent.putExtra(INTENT_KEY_IN_FRAGMENT_CLASS, fragmentClass)
            context.startActivity(intent)
        }
    }

    private val viewPager: ViewPager? by lazy { findViewById(R.id.vp_home_pager) }
    private val navigationView: RecyclerView? by lazy { findViewById(R.id.rv_home_navigation) }

    private var navigationAdapter: NavigationAdapter? = null
    private var pagerAdapter: BasePagerAdapter<AppFragment<*>>? = null

    override fun getLayoutId(): Int {
        return R.layout.home_activity
    }

    override fun initView() {
        // Items must be added in the same order as the fragments in initData, because positions
        // are shared between the bar and the pager.
        val adapter: NavigationAdapter = NavigationAdapter(this)
        adapter.addItem(NavigationAdapter.NavigationItem(adapter.getString(R.string.home_nav_dynamic), ContextCompat.getDrawable(this, R.drawable.home_dynamic_selector)))
        adapter.addItem(NavigationAdapter.NavigationItem(adapter.getString(R.string.home_nav_main), ContextCompat.getDrawable(this, R.drawable.home_found_selector)))
        adapter.addItem(NavigationAdapter.NavigationItem(adapter.getString(R.string.home_nav_message), ContextCompat.getDrawable(this, R.drawable.home_message_selector)))
        adapter.addItem(NavigationAdapter.NavigationItem(adapter.getString(R.string.home_nav_mime), ContextCompat.getDrawable(this, R.drawable.home_mime_selector)))
        adapter.setOnNavigationListener(this)
        navigationView?.setAdapter(adapter)
        navigationAdapter = adapter
    }

    override fun initData() {
        // The four fragments are added in navigation-bar order; isMessageTabVisible depends on the
        // message fragment being at index 2.
        val adapter: BasePagerAdapter<AppFragment<*>> = BasePagerAdapter<AppFragment<*>>(this)
        adapter.addFragment(HomePostFragment.newInstance())
        adapter.addFragment(HomeExploreFragment.newInstance())
        adapter.addFragment(HomeMessageFragment .newInstance())
        adapter.addFragment(HomeMineFragment.newInstance())
        viewPager?.adapter = adapter
        pagerAdapter = adapter
        // This call must come after pagerAdapter is assigned, because onNewIntent does nothing
        // while the adapter is null, so the tab requested by the launch intent would be ignored.
        onNewIntent(intent)
        ensureMandatoryPermissions()
    }

    override fun getImmersionBottomView(): View? {
        return navigationView
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Maps the requested fragment class to its pager index; switchFragment ignores any result
        // outside 0..3, so an unknown class leaves the current tab unchanged.
        pagerAdapter?.let { pagerAdapter ->
            switchFragment(pagerAdapter.getFragmentIndex(getSerializable(INTENT_KEY_IN_FRAGMENT_CLASS)))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Only the current pager position is saved; the fragments themselves come back through the
        // normal adapter setup.
        viewPager?.let { pager ->
            outState.putInt(INTENT_KEY_IN_FRAGMENT_INDEX, pager.currentItem)
        }
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // getInt returns 0 when the key is absent, so a bundle without a saved index falls back to
        // the first tab.
        switchFragment(savedInstanceState.getInt(INTENT_KEY_IN_FRAGMENT_INDEX))
    }

    /**
     * 切换 Fragment
     */
    private fun switchFragment(fragmentIndex: Int) {
        // This path moves both the pager and the navigation bar's highlighted item. For example,
        // index 2 shows the message fragment and selects the third bar item, while -1 or 4 return
        // with no change.
        when (fragmentIndex) {
            0, 1, 2, 3 -> {
                viewPager?.currentItem = fragmentIndex
                navigationAdapter?.setSelectedPosition(fragmentIndex)
            }
            -1 -> return
            else -> return
        }
    }

    /**
     * Called by the navigation bar when an item is tapped; it returns true for positions 0..3
     * after moving the pager and false for anything else. Unlike switchFragment, it does not call
     * setSelectedPosition itself.
     */
    override fun onNavigationItemSelected(position: Int): Boolean {
        when (position) {
            0, 1, 2, 3 -> {
                viewPager?.currentItem = position
                return true
            }
            else -> return false
        }
    }

    override fun createStatusBarConfig(): ImmersionBar {
        return super.createStatusBarConfig()
                // 指定导航栏背景颜色
                .navigationBarColor(R.color.second_bg_color)
    }

    override fun onResume() {
        super.onResume()
        // 重新检测权限
        ensureMandatoryPermissions()
        // 如果用户已登录，建立 WebSocket 连接
        if (UserCacheManager.userIsLogin) {
            WebSocketManager.Companion.getInstance().connect()
        }
    }

    private fun ensureMandatoryPermissions() {
        // 目前不做任何检测
    }

    /**
     * These flags stop a second copy of the same prompt from stacking while one is already
     * showing; each is cleared in its onConfirm callback.
     */
    private var storagePermissionDialogShowing = false
    private var notificationPermissionDialogShowing = false

    private fun showStoragePermissionDialog() {
        // No prompt is shown while the activity is finishing or destroyed, so XPopup never
        // attaches to a dead window.
        if (storagePermissionDialogShowing || isFinishing || isDestroyed) return
        storagePermissionDialogShowing = true
        val popup = PermissionRequestPopup(
            this,
            "提示",
            "为了正常使用 App，请授予存储权限（全部文件访问）。",
            onConfirm = {
                storagePermissionDialogShowing = false
                requestAllStoragePermission()
            },
            onCancel = null,
            cancelVisible = false
        )
        // The popup cannot be dismissed by an outside touch, the back key or dragging, and the
        // cancel button is hidden, so confirming is the only way out.
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .enableDrag(false)
            .asCustom(popup)
            .show()
    }

    private fun showNotificationPermissionDialog() {
        if (notificationPermissionDialogShowing || isFinishing || isDestroyed) return
        notificationPermissionDialogShowing = true
        val popup = PermissionRequestPopup(
            this,
            "提示",
            "为了正常使用 App，请授予通知权限。",
            onConfirm = {
                notificationPermissionDialogShowing = false
                requestNotificationPermission()
            },
            onCancel = null,
            cancelVisible = false
        )
        XPopup.Builder(this)
            .dismissOnTouchOutside(false)
            .dismissOnBackPressed(false)
            .enableDrag(false)
            .asCustom(popup)
            .show()
    }

    private fun hasAllStoragePermission(): Boolean {
        // On Android 11 and later, all-files access is a special app-op checked through
        // Environment; earlier versions check the plain read and write storage permissions
        // instead.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            XXPermissions.isGrantedPermissions(this, getRequiredStoragePermissions())
        }
    }

    private fun hasNotificationPermission(): Boolean {
        // Below Android 13 posting notifications needs no runtime grant, so this reports true.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            XXPermissions.isGrantedPermission(this, PermissionLists.getPostNotificationsPermission())
        } else {
            true
        }
    }

    private fun getRequiredStoragePermissions(): List<IPermission> {
        // Returns a list that matches the check in hasAllStoragePermission: one manage-storage
        // permission on Android 11 and later, otherwise read plus write.
        return if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            mutableListOf(PermissionLists.getManageExternalStoragePermission())
        } else {
            mutableListOf(
                PermissionLists.getReadExternalStoragePermission(),
                PermissionLists.getWriteExternalStoragePermission()
            )
        }
    }

    private fun requestAllStoragePermission() {
        val permissions = getRequiredStoragePermissions()
        XXPermissions.with(this)
            .permissions(permissions)
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    ensureMandatoryPermissions()
                } else {
                    // If any denied permission was marked "don't ask again", a system dialog can
                    // no longer be shown, so the app's settings page is opened and the re-check is
                    // skipped for now.
                    if (deniedList.any { XXPermissions.isDoNotAskAgainPermission(this, it) }) {
                        XXPermissions.startPermissionActivity(this, deniedList)
                        return@request
                    }
                    ensureMandatoryPermissions()
                }
            }
    }

    private fun requestNotificationPermission() {
        // Below Android 13 there is nothing to request, so this goes straight to the re-check.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.TIRAMISU) {
            ensureMandatoryPermissions()
            return
        }
        XXPermissions.with(this)
            .permission(PermissionLists.getPostNotificationsPermission())
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    ensureMandatoryPermissions()
                } else {
                    if (deniedList.any { XXPermissions.isDoNotAskAgainPermission(this, it) }) {
                        XXPermissions.startPermissionActivity(this, deniedList)
                        return@request
                    }
                    ensureMandatoryPermissions()
                }
            }
    }

    override fun onBackPressed() {
        // The first press only shows the exit hint; a second press within DoubleClickTools' window
        // goes on to exit.
        if (!DoubleClickTools.isOnDoubleClick()) {
            toast(R.string.home_exit_hint)
            return
        }

        // 退出整个应用程序
        moveTaskToBack(false)
        // The task is moved to the background first, and every activity is finished 200 ms later
        // through ActivityManager.
        postDelayed({
            ActivityManager.finishAllActivities()
        }, 200)
    }
    /**
     * 设置导航按钮的红点数量
     */
    fun setNavigationBadge(position: Int, count: Int) {
        navigationAdapter?.setBadge(position, count)
    }

    /**
     * 当前底部导航是否停留在“消息”Tab
     */
    fun isMessageTabVisible(): Boolean {
        // Index 2 is the message fragment, following the order set in initData; this is also false
        // when viewPager is null.
        return viewPager?.currentItem == 2
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching both adapters and the navigation listener drops the references that point back
        // to this activity once it is destroyed.
        viewPager?.adapter = null
        navigationView?.adapter = null
        navigationAdapter?.setOnNavigationListener(null)
    }
}
