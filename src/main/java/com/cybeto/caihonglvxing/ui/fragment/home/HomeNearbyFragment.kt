package com.cybeto.caihonglvxing.ui.fragment.home

import android.graphics.Color
import android.view.View
import androidx.lifecycle.Lifecycle
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.fragment.list.NearbyListFragment
import com.cybeto.caihonglvxing.ui.fragment.list.RankListFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.hjq.base.ktx.lazyFindViewById

/**
 * 「发现」里的附近页：附近的人与排行榜两个列表，顶部标签栏浮在列表上，背景随列表滚动渐显
 */
class HomeNearbyFragment : TitleBarFragment<HomeActivity>() {

    companion object {

        private val PAGE_TITLES = listOf("附近的人", "排行榜")

        fun newInstance(): HomeNearbyFragment {
            return HomeNearbyFragment()
        }
    }

    private val topBar: View? by lazyFindViewById(R.id.ll_home_nearby_bar)
    private val tabLayout: CustomTabLayout? by lazyFindViewById(R.id.tl_home_nearby)

    private var currentPage = -1

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_nearby
    }

    override fun initView() {
        PAGE_TITLES.forEach { tabLayout?.addTab(it) }
        tabLayout?.setOnTabSelectedListener { position -> switchPage(position) }
        updateTitleBarScrim(0)
        switchPage(0)
    }

    override fun initData() {
    }

    /**
     * Fades the tab bar background in over the first 100 dp that the shown list scrolls; the
     * lists call this with their total scroll offset.
     */
    fun updateTitleBarScrim(scrollOffset: Int) {
        val context = context ?: return
        val range = AppUtils.dpToPx(context, 100f).coerceAtLeast(1)
        val alpha = scrollOffset.coerceIn(0, range) * 255 / range
        topBar?.setBackgroundColor(Color.argb(alpha, 255, 255, 255))
    }

    /**
     * Shows one list and hides the other; a hidden list is held at STARTED so only the shown one
     * is resumed. Pages are found again by tag after a re-creation.
     */
    private fun switchPage(index: Int) {
        if (index == currentPage) return
        val transaction = childFragmentManager.beginTransaction()
        PAGE_TITLES.indices.filter { it != index }.forEach { other ->
            childFragmentManager.findFragmentByTag(pageTag(other))?.let {
                transaction.hide(it)
                transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
        }
        val page = childFragmentManager.findFragmentByTag(pageTag(index))
            ?: (if (index == 0) NearbyListFragment.newInstance() else RankListFragment.newInstance()).also {
                transaction.add(R.id.fl_home_nearby_container, it, pageTag(index))
            }
        transaction.show(page)
        transaction.setMaxLifecycle(page, Lifecycle.State.RESUMED)
        transaction.commitAllowingStateLoss()
        currentPage = index
    }

    private fun pageTag(index: Int): String = "home_nearby_page_$index"
}
