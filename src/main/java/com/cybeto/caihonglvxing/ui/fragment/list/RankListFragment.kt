/*
 * Shows a two-tab leaderboard, points ranking at index 0 and withdrawal ranking at index 1, in one
 * shared RankingAdapter, with pull-to-refresh and page-by-page load-more. The tab index in
 * currentTab decides which API each refresh, load-more or click uses, and each tab keeps its own
 * page counter. Responses that come back after the user has switched tabs are dropped, so one
 * board's rows never land in the other board's list. The list's scroll offset is passed to a
 * parent HomeNearbyFragment so it can update its title-bar scrim, and a decorative sun image spins
 * for as long as the view exists.
 */
package com.cybeto.caihonglvxing.ui.fragment.list

import android.animation.ObjectAnimator
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.points.GetPointsRankingApi
import com.cybeto.caihonglvxing.http.api.points.GetWithdrawalRankingApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.RankingAdapter
import com.cybeto.caihonglvxing.ui.fragment.home.HomeNearbyFragment
import com.cybeto.caihonglvxing.ui.widget.CustomTabLayout
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 列表 - 积分榜/提现榜
 */
class RankListFragment : TitleBarFragment<HomeActivity>(), OnRefreshLoadMoreListener {

    companion object {
        fun newInstance(): RankListFragment {
            return RankListFragment()
        }
    }

    /**
     * Each view is looked up lazily and may be null, so every use goes through a safe call and
     * silently skips that step if the layout lacks the id.
     */
    private val ivBackground: ImageView? by lazyFindViewById(R.id.iv_background)
    private val ivCloud: ImageView? by lazyFindViewById(R.id.iv_cloud)
    private val ivSun: ImageView? by lazyFindViewById(R.id.iv_sun)
    private val tabLayout: CustomTabLayout? by lazyFindViewById(R.id.tl_rank)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)

    // 排行榜适配器
    private var rankingAdapter: RankingAdapter? = null

    // 太阳旋转动画
    private var sunAnimator: ObjectAnimator? = null

    // 当前标签页索引（0=积分榜, 1=提现榜）
    private var currentTab = 0

    // 积分榜分页
    private var pointsPage = 1

    // 提现榜分页
    private var withdrawalPage = 1

    override fun getLayoutId(): Int = R.layout.fragment_rank_list

    override fun initView() {
        // 设置背景图
        ivBackground?.let {
            GlideApp.with(this)
                .load("https://assets.example/attach_files/miniprogram_resource/pointsBg.jpg")
                .into(it)
        }

        // 设置云朵图
        ivCloud?.let {
            GlideApp.with(this)
                .load("https://assets.example/attach_files/miniprogram_resource/rankCloud.png")
                .into(it)
        }

        // 设置太阳图
        ivSun?.let {
            GlideApp.with(this)
                .load("https://assets.example/attach_files/miniprogram_resource/rankSun.png")
                .into(it)

            // 启动缓慢逆时针旋转动画
            startSunRotationAnimation(it)
        }

        // 初始化适配器
        rankingAdapter = RankingAdapter(requireContext()).apply {
            // Passing true picks the points-board display, which matches currentTab starting at 0.
            setRankingType(true) // 默认是积分榜
        }
        rankingAdapter?.setOnItemClickListener { _, _, position ->
            onItemClick(position)
        }

        recyclerView?.adapter = rankingAdapter
        // The fragment is its own refresh and load-more listener, so both gestures go to onRefresh
        // and onLoadMore, which pick the API by currentTab.
        refreshLayout?.setOnRefreshLoadMoreListener(this)

        // 监听列表滚动，通知标题栏遮罩
        recyclerView?.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Sends the absolute vertical scroll offset, not the per-event dy, so the parent
                // can compute the scrim from position alone.
                notifyTitleBarScrim(recyclerView.computeVerticalScrollOffset())
            }
        })

        // 初始化标签栏（积分榜/提现榜）
        tabLayout?.apply {
            // 添加标签页
            addTab("积分榜")
            // Tabs are added in this order, so position 0 is the points board and position 1 is
            // the withdrawal board, matching the meaning of currentTab.
            addTab("提现榜")

            // 设置标签页切换监听
            setOnTabSelectedListener { position ->
                switchTab(position)
            }
        }

        // Posted so the offset is read after the list has been laid out, giving the parent a
        // correct first scrim state.
        recyclerView?.post {
            recyclerView?.let { notifyTitleBarScrim(it.computeVerticalScrollOffset()) }
        }
    }

    /**
     * Only the points board loads at start, because currentTab starts at 0; the withdrawal board
     * first loads when its tab is selected.
     */
    override fun initData() {
        // 加载积分榜数据
        loadPointsRankingData(true)
    }

    override fun onResume() {
        super.onResume()

        // Sends the current offset again on resume so the parent's title bar matches this list
        // after coming back from another screen.
        recyclerView?.let {
            notifyTitleBarScrim(it.computeVerticalScrollOffset())
        }
    }

    override fun onDestroyView() {
        // The animator repeats forever and holds the sun view, so it is cancelled here and the
        // reference is cleared before the view goes away.
        sunAnimator?.cancel()
        sunAnimator = null
        super.onDestroyView()
    }

    /**
     * 下拉刷新
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            // 刷新积分榜
            loadPointsRankingData(true)
        } else {
            // 刷新提现榜
            loadWithdrawalRankingData(true)
        }
    }

    /**
     * 上拉加载更多
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            // 加载更多积分榜
            loadPointsRankingData(false)
        } else {
            // 加载更多提现榜
            loadWithdrawalRankingData(false)
        }
    }

    /**
     * 加载积分榜数据
     */
    private fun loadPointsRankingData(isRefresh: Boolean) {
        // A refresh clears the no-more-data state so load-more works again after an earlier empty
        // page ended the list.
        if (isRefresh) {
            refreshLayout?.resetNoMoreData()
        }

        EasyHttp.get(this)
            .api(GetPointsRankingApi().apply {
                // A refresh always asks for page 1; load-more asks for pointsPage, which already
                // points to the next unread page.
                page = if (isRefresh) 1 else pointsPage
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetPointsRankingApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetPointsRankingApi.Bean>>) {
                    // If the user moved to the withdrawal tab while this request was in flight,
                    // the result is ignored so points rows are not put into the withdrawal list.
                    if (currentTab != 0) return
                    if (result.isRequestSuccess()) {
                        // A null data field becomes an empty list and null entries are removed, so
                        // the adapter only gets real rows.
                        val listData = result.getData()?.filterNotNull() ?: emptyList()

                        if (isRefresh) {
                            pointsPage = 1
                            rankingAdapter?.setData(listData.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            rankingAdapter?.addData(listData.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // 判断是否还有更多数据
                        if (listData.isEmpty()) {
                            // An empty page marks the end of the list; the page counter is not
                            // advanced, so a later refresh starts over cleanly.
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        } else {
                            // For example, a refresh that returns rows sets the page to 1 and then
                            // 2; the next load-more asks for page 2 and, if it has rows, moves the
                            // counter to 3.
                            pointsPage++
                        }
                    }
                }

                // On failure only the indicator is closed, marked unsuccessful; the page counter
                // is unchanged, so the next load-more asks for the same page again.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    if (isRefresh) {
                        refreshLayout?.finishRefresh(false)
                    } else {
                        refreshLayout?.finishLoadMore(false)
                    }
                }
            })
    }

    /**
     * 加载提现榜数据
     */
    private fun loadWithdrawalRankingData(isRefresh: Boolean) {
        if (isRefresh) {
            refreshLayout?.resetNoMoreData()
        }

        EasyHttp.get(this)
            .api(GetWithdrawalRankingApi().apply {
                page = if (isRefresh) 1 else withdrawalPage
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetWithdrawalRankingApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetWithdrawalRankingApi.Bean>>) {
                    // Mirror of the points guard: a withdrawal result that arrives while the
                    // points tab is showing is ignored.
                    if (currentTab == 0) return
                    if (result.isRequestSuccess()) {
                        val listData = result.getData()?.filterNotNull() ?: emptyList()

                        if (isRefresh) {
                            withdrawalPage = 1
                            rankingAdapter?.setData(listData.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            rankingAdapter?.addData(listData.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // 判断是否还有更多数据
                        if (listData.isEmpty()) {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        } else {
                            withdrawalPage++
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    if (isRefresh) {
                        refreshLayout?.finishRefresh(false)
                    } else {
                        refreshLayout?.finishLoadMore(false)
                    }
                }
            })
    }

    /**
     * 启动太阳缓慢逆时针旋转动画
     */
    private fun startSunRotationAnimation(imageView: ImageView) {
        // Going from 0 to -360 degrees turns the image counter-clockwise; with a linear
        // interpolator and infinite repeats, each 8-second turn flows into the next at the same
        // speed.
        val rotation = ObjectAnimator.ofFloat(imageView, "rotation", 0f, -360f)
        rotation.duration = 8000 // 8秒慢速旋转
        rotation.repeatCount = ObjectAnimator.INFINITE // 无限循环
        rotation.interpolator = LinearInterpolator() // 匀速旋转
        // Any earlier animator is cancelled first, so a second call never leaves two rotations
        // running on the field.
        sunAnimator?.cancel()
        sunAnimator = rotation
        rotation.start()
    }

    /**
     * 列表项点击事件
     */
    private fun onItemClick(position: Int) {
        // 根据当前标签页取出对应榜单项的用户ID
        val userId = if (currentTab == 0) {
            // The item is cast to the Bean type of the current tab; if the cast fails or the item
            // is null, userId stays null and no navigation happens.
            val item = rankingAdapter?.getItem(position)
            (item as? GetPointsRankingApi.Bean)?.user_id
        } else {
            val item = rankingAdapter?.getItem(position)
            (item as? GetWithdrawalRankingApi.Bean)?.user_id
        }

        // 跳转到用户主页
        if (userId != null) {
            // The numeric user id is passed as a string to the profile screen.
            OtherProfileActivity.start(requireContext(), userId.toString())
        }
    }

    /**
     * 切换标签页
     */
    private fun switchTab(position: Int) {
        // Selecting the tab that is already shown does nothing, so no reload happens and the list
        // is not cleared.
        if (currentTab == position) return

        currentTab = position

        // 更新适配器的榜单类型
        rankingAdapter?.setRankingType(position == 0)

        // 清空列表数据
        rankingAdapter?.clearData()
        // The emptied board starts over at page 1, even if its first request fails.
        if (position == 0) pointsPage = 1 else withdrawalPage = 1

        // 加载对应的榜单数据
        if (position == 0) {
            // Each tab switch loads with isRefresh true, so the new board shows page 1 again
            // instead of continuing from where it was left.
            loadPointsRankingData(true)
        } else {
            loadWithdrawalRankingData(true)
        }
    }

    /**
     * 通知父Fragment更新标题栏遮罩状态
     */
    private fun notifyTitleBarScrim(scrollY: Int) {
        (parentFragment as? HomeNearbyFragment)
            ?.updateTitleBarScrim(scrollY)
    }
}
