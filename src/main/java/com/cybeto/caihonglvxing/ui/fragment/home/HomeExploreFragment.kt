/*
 * The explore tab of the home screen switches among nearby people, activities, groups and a shop.
 * Each page is a child fragment. A top tab picks the section, and a second tab row, shown only for
 * activities, picks a status. pageIndex turns the section and status into one page index, and
 * createPage builds the fragment for that index. switchPage shows that fragment and hides every
 * other one, which keeps their state. The create button appears only in the activity section and
 * asks a logged-in user which form to open.
 */
package com.cybeto.caihonglvxing.ui.fragment.home

import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActActivity
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActSimpleActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog
import com.cybeto.caihonglvxing.ui.fragment.list.ActivityListFragment
import com.cybeto.caihonglvxing.ui.fragment.list.GroupListFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.gyf.immersionbar.ImmersionBar
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById

/**
 * 首页第二个 Tab「发现」：附近的人、活动（按状态分页，可发布活动）、群组、商城
 */
class HomeExploreFragment : TitleBarFragment<HomeActivity>() {

    companion object {

        /**
         * The constants below must match this order, because a tab's position is used as its
         * section number.
         */
        private val SECTION_TITLES = listOf("附近", "活动", "群组", "商城")
        private const val SECTION_NEARBY = 0
        private const val SECTION_ACTIVITY = 1
        private const val SECTION_GROUP = 2
        private const val SECTION_MALL = 3

        /** Status tabs of the activity section and the tag ActivityListFragment takes for each. */
        private val ACTIVITY_TITLES = listOf("全部", "报名中", "进行中", "已结束")
        /**
         * The tag at an index pairs with the title at the same index.
         */
        private val ACTIVITY_TAGS = listOf("0", "1", "3", "4")

        /**
         * These labels are both the menu text and the values matched in onSelected.
         */
        private const val CREATE_SIMPLE = "快速发布"
        private const val CREATE_FULL = "详细发布"

        fun newInstance(): HomeExploreFragment {
            return HomeExploreFragment()
        }
    }

    private val topBar: View? by lazyFindViewById(R.id.ll_home_explore_bar)
    private val sectionTabLayout: CustomTabLayout? by lazyFindViewById(R.id.tl_home_explore)
    private val activityTabLayout: CustomTabLayout? by lazyFindViewById(R.id.tl_home_explore_activity)
    private val createView: View? by lazyFindViewById(R.id.iv_home_explore_create)

    /**
     * Starting at -1 lets the first switchSection(SECTION_NEARBY) pass its repeat guard.
     */
    private var currentSection = -1
    /**
     * This is an index into ACTIVITY_TITLES, kept across section switches so the activity section
     * reopens on the last status shown.
     */
    private var activityStatus = 0

    /**
     * Index of the shown page: the sections in order, the activity section taking one page per
     * status tab.
     */
    private var currentPage = -1

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_explore
    }

    override fun initView() {
        // The bar keeps clear of the status bar, as TitleBarFragment does for a TitleBar.
        if (getAttachActivity()?.isStatusBarEnabled() == true) {
            topBar?.let { ImmersionBar.setTitleBar(this, it) }
        }
        // Tabs are added in list order, so a tab's position equals its section or status index.
        SECTION_TITLES.forEach { sectionTabLayout?.addTab(it) }
        ACTIVITY_TITLES.forEach { activityTabLayout?.addTab(it) }
        sectionTabLayout?.setOnTabSelectedListener { position -> switchSection(position) }
        // A status change swaps activity pages directly, without going through switchSection.
        activityTabLayout?.setOnTabSelectedListener { position ->
            activityStatus = position
            switchPage(pageIndex(SECTION_ACTIVITY))
        }
        createView?.setOnClickListener { showCreateMenu() }
        switchSection(SECTION_NEARBY)
    }

    override fun initData() {
    }

    private fun switchSection(section: Int) {
        // Re-selecting the current section does nothing.
        if (section == currentSection) return
        currentSection = section
        val isActivity = section == SECTION_ACTIVITY
        activityTabLayout?.visibility = if (isActivity) View.VISIBLE else View.GONE
        createView?.visibility = if (isActivity) View.VISIBLE else View.GONE
        switchPage(pageIndex(section))
    }

    /**
     * Nearby is page 0, and activities take pages 1 to 4 by status. Groups and the mall follow, at
     * 4+2-1=5 and 4+3-1=6. Activities with status 2 map to page 3.
     */
    private fun pageIndex(section: Int): Int {
        return when (section) {
            SECTION_NEARBY -> 0
            SECTION_ACTIVITY -> 1 + activityStatus
            else -> ACTIVITY_TAGS.size + section - 1
        }
    }

    /**
     * This is the reverse of pageIndex. Page 3 builds an activity list with ACTIVITY_TAGS[2], and
     * page 5 builds the group list.
     */
    private fun createPage(index: Int): Fragment {
        return when {
            index == 0 -> HomeNearbyFragment.newInstance()
            index <= ACTIVITY_TAGS.size -> ActivityListFragment.newInstance(ACTIVITY_TAGS[index - 1])
            index == pageIndex(SECTION_GROUP) -> GroupListFragment.newInstance()
            else -> MallFragment.newInstance()
        }
    }

    /**
     * Shows one page and hides the others; hidden pages are held at STARTED so only the shown one
     * is resumed. Pages are found again by tag after a re-creation.
     */
    private fun switchPage(index: Int) {
        if (index == currentPage) return
        val transaction = childFragmentManager.beginTransaction()
        (0..pageIndex(SECTION_MALL)).filter { it != index }.forEach { other ->
            childFragmentManager.findFragmentByTag(pageTag(other))?.let {
                transaction.hide(it)
                transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
        }
        // An existing page is reused, so each page is created at most once per fragment manager.
        val page = childFragmentManager.findFragmentByTag(pageTag(index))
            ?: createPage(index).also {
                transaction.add(R.id.fl_home_explore_container, it, pageTag(index))
            }
        transaction.show(page)
        transaction.setMaxLifecycle(page, Lifecycle.State.RESUMED)
        // The commit does not throw if state has already been saved.
        transaction.commitAllowingStateLoss()
        currentPage = index
    }

    /**
     * Tags depend only on the index, which is what lets pages be found again.
     */
    private fun pageTag(index: Int): String = "home_explore_page_$index"

    /**
     * 发布活动：快速发布用单页表单，详细发布用分段编辑器
     */
    private fun showCreateMenu() {
        // A logged-out user is sent to login instead of seeing the menu.
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(requireContext())
            return
        }
        MenuDialog.Builder(requireContext())
            .setList(CREATE_SIMPLE, CREATE_FULL)
            .setListener(object : MenuDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog, position: Int, data: String) {
                    // The choice is matched by label text, not by position.
                    when (data) {
                        CREATE_SIMPLE -> AddOrEditActSimpleActivity.start(requireContext())
                        CREATE_FULL -> AddOrEditActActivity.start(requireContext())
                    }
                }
            })
            .show()
    }
}
