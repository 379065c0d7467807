package com.cybeto.caihonglvxing.ui.fragment.home

import android.view.View
import androidx.lifecycle.Lifecycle
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.post.AddPostActivity
import com.cybeto.caihonglvxing.ui.fragment.list.PostListFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.gyf.immersionbar.ImmersionBar
import com.hjq.base.ktx.lazyFindViewById

/**
 * 首页第一个 Tab「动态」：推荐与关注两个动态流，右上角发布动态
 */
class HomePostFragment : TitleBarFragment<HomeActivity>() {

    companion object {

        /** Tab titles and the PostListFragment type of each: 0 all posts, 1 people I follow. */
        private val PAGE_TITLES = listOf("推荐", "关注")
        private val PAGE_TYPES = listOf(0, 1)

        fun newInstance(): HomePostFragment {
            return HomePostFragment()
        }
    }

    private val topBar: View? by lazyFindViewById(R.id.ll_home_post_bar)
    private val tabLayout: CustomTabLayout? by lazyFindViewById(R.id.tl_home_post)
    private val publishView: View? by lazyFindViewById(R.id.iv_home_post_publish)

    private var currentPage = -1

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_post
    }

    override fun initView() {
        // The bar keeps clear of the status bar, as TitleBarFragment does for a TitleBar.
        if (getAttachActivity()?.isStatusBarEnabled() == true) {
            topBar?.let { ImmersionBar.setTitleBar(this, it) }
        }
        PAGE_TITLES.forEach { tabLayout?.addTab(it) }
        tabLayout?.setOnTabSelectedListener { position -> switchPage(position) }
        publishView?.setOnClickListener {
            if (!UserCacheManager.getUserIsLogin()) {
                LoginActivity.start(requireContext())
                return@setOnClickListener
            }
            AddPostActivity.start(requireContext())
        }
        switchPage(0)
    }

    override fun initData() {
    }

    /**
     * Shows one feed and hides the other; a hidden feed is held at STARTED so only the shown one
     * is resumed. Pages are found again by tag after a re-creation.
     */
    private fun switchPage(index: Int) {
        if (index == currentPage) return
        val transaction = childFragmentManager.beginTransaction()
        PAGE_TYPES.indices.filter { it != index }.forEach { other ->
            childFragmentManager.findFragmentByTag(pageTag(other))?.let {
                transaction.hide(it)
                transaction.setMaxLifecycle(it, Lifecycle.State.STARTED)
            }
        }
        val page = childFragmentManager.findFragmentByTag(pageTag(index))
            ?: PostListFragment.newInstance(PAGE_TYPES[index]).also {
                transaction.add(R.id.fl_home_post_container, it, pageTag(index))
            }
        transaction.show(page)
        transaction.setMaxLifecycle(page, Lifecycle.State.RESUMED)
        transaction.commitAllowingStateLoss()
        currentPage = index
    }

    private fun pageTag(index: Int): String = "home_post_page_$index"
}
