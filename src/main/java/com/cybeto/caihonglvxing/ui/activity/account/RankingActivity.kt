/*
 * Shows a points leaderboard and a withdrawal leaderboard in one list, with two tabs to switch
 * between them and pull-to-refresh and load-more to page through each. initView sets up the
 * adapter, the refresh listener and the tab clicks, and initData loads the first points page.
 * switchTab, onRefresh and onLoadMore each pick one of two loaders from currentTab. Each loader
 * requests a page, replaces or appends the adapter rows, and moves its own page counter; it drops
 * a response if the tab has changed since the request. A sun image turns without end until the
 * activity is destroyed, and tapping a row opens that user's profile.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.animation.ObjectAnimator
import android.content.Context
import android.content.Intent
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.points.GetPointsRankingApi
import com.cybeto.caihonglvxing.http.api.points.GetWithdrawalRankingApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.RankingAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class RankingActivity : AppActivity(), OnRefreshLoadMoreListener {

    companion object {
        fun start(context: Context) {
            context.startActivity(Intent(context, RankingActivity::class.java))
        }
    }

    private val ivBackground: ImageView? by lazyFindViewById(R.id.iv_background)
    private val ivCloud: ImageView? by lazyFindViewById(R.id.iv_cloud)
    private val ivSun: ImageView? by lazyFindViewById(R.id.iv_sun)
    private val tabPoints: TextView? by lazyFindViewById(R.id.tab_points)
    private val tabWithdrawal: TextView? by lazyFindViewById(R.id.tab_withdrawal)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)

    private var rankingAdapter: RankingAdapter? = null
    private var sunAnimator: ObjectAnimator? = null
    /**
     * This value picks the loader, the adapter's ranking type and the Bean type that onItemClick
     * casts to; only 0 and 1 are ever assigned.
     */
    private var currentTab = 0 // 0: 积分榜, 1: 提现榜
    /**
     * Next page for points load-more. A successful refresh or a switch to this tab resets it to 1,
     * and each non-empty page adds one. Example: a refresh that returns rows leaves it at 2, so
     * the next load-more asks for page 2.
     */
    private var pointsPage = 1
    /**
     * Same paging counter as pointsPage, used only by the withdrawal loader.
     */
    private var withdrawalPage = 1

    override fun getLayoutId(): Int {
        return R.layout.activity_ranking
    }

    override fun initView() {
        // 加载背景图片
        ivBackground?.let {
            GlideApp.with(this)
                .load("https://static.example/attach_files/miniprogram_resource/pointsBg.jpg")
                .into(it)
        }

        // 加载云朵图片
        ivCloud?.let {
            GlideApp.with(this)
                .load("https://static.example/attach_files/miniprogram_resource/rankCloud.png")
                .into(it)
        }

        // 加载太阳图片并启动旋转动画
        ivSun?.let {
            GlideApp.with(this)
                .load("https://static.example/attach_files/miniprogram_resource/rankSun.png")
                .into(it)

            // 启动太阳旋转动画
            startSunRotationAnimation(it)
        }

        // 初始化RecyclerView
        rankingAdapter = RankingAdapter(this)
        // true selects the points display, which matches the starting currentTab of 0.
        rankingAdapter?.setRankingType(true) // 默认积分榜
        rankingAdapter?.setOnItemClickListener { _, _, position ->
            // 点击列表项跳转到用户详情页
            onItemClick(position)
        }
        recyclerView?.setAdapter(rankingAdapter)

        // 设置刷新监听
        refreshLayout?.setOnRefreshLoadMoreListener(this)

        // Tab切换
        tabPoints?.setOnClickListener { switchTab(0) }
        tabWithdrawal?.setOnClickListener { switchTab(1) }

        // The starting style is set here because switchTab(0) returns early while currentTab is
        // already 0.
        updateTabStyle(0)
    }

    override fun initData() {
        // Only the points board loads at start; the withdrawal board first loads when its tab is
        // chosen.
        loadPointsRankingData(true)
    }

    /**
     * 切换Tab
     */
    private fun switchTab(tab: Int) {
        // Tapping the tab that is already active does nothing, so its list is not cleared and
        // fetched again.
        if (currentTab == tab) return
        currentTab = tab
        updateTabStyle(tab)
        
        // 切换排行榜类型
        rankingAdapter?.setRankingType(tab == 0)
        // The rows are cleared before the count checks below, so those checks load the new board
        // whenever the adapter reports no rows.
        rankingAdapter?.clearData()
        // The emptied board starts over at page 1, even if its first request fails.
        if (tab == 0) pointsPage = 1 else withdrawalPage = 1
        
        if (tab == 0) {
            // 积分榜
            if (rankingAdapter?.count == 0) {
                loadPointsRankingData(true)
            }
        } else {
            // 提现榜
            if (rankingAdapter?.count == 0) {
                loadWithdrawalRankingData(true)
            }
        }
    }

    /**
     * 更新Tab样式
     */
    private fun updateTabStyle(tab: Int) {
        if (tab == 0) {
            // 积分榜选中
            tabPoints?.setBackgroundResource(R.drawable.bg_tab_selected)
            tabPoints?.setTextColor(resources.getColor(android.R.color.black, null))
            tabWithdrawal?.background = null
            tabWithdrawal?.setTextColor(resources.getColor(android.R.color.white, null))
        } else {
            // 提现榜选中
            tabWithdrawal?.setBackgroundResource(R.drawable.bg_tab_selected)
            tabWithdrawal?.setTextColor(resources.getColor(android.R.color.black, null))
            tabPoints?.background = null
            tabPoints?.setTextColor(resources.getColor(android.R.color.white, null))
        }
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            loadPointsRankingData(true)
        } else {
            loadWithdrawalRankingData(true)
        }
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            loadPointsRankingData(false)
        } else {
            loadWithdrawalRankingData(false)
        }
    }

    /**
     * 加载积分排行榜数据
     */
    private fun loadPointsRankingData(isRefresh: Boolean) {
        EasyHttp.get(this)
            .api(GetPointsRankingApi().apply {
                // A refresh always asks for page 1, and load-more asks for the stored counter.
                page = if (isRefresh) 1 else pointsPage
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetPointsRankingApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetPointsRankingApi.Bean>>) {
                    // Points rows that arrive after a switch to the withdrawal tab are dropped, so
                    // they never reach the withdrawal list.
                    if (currentTab != 0) return
                    if (result.isRequestSuccess()) {
                        // A null list becomes empty and null entries are removed, so a page of
                        // only nulls counts as the end of the data.
                        val data = result.data?.filterNotNull() ?: emptyList()
                        
                        if (isRefresh) {
                            // The counter is set back to 1 here so that the increment below leaves
                            // it at 2 after a non-empty first page.
                            pointsPage = 1
                            rankingAdapter?.setData(data.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            rankingAdapter?.addData(data.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // An empty page marks the list as having no more data. Example: pages 1
                        // and 2 return rows, page 3 is empty, and the counter stays at 3.
                        if (data.isEmpty()) {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        } else {
                            pointsPage++
                        }
                    }
                }

                // After the base handling, the indicator that matches the request kind is closed
                // as failed. The page counter is left as it was, so a retry asks for the same
                // page.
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
     * 加载提现排行榜数据
     */
    private fun loadWithdrawalRankingData(isRefresh: Boolean) {
        EasyHttp.get(this)
            .api(GetWithdrawalRankingApi().apply {
                // Mirrors the points loader, reading and updating withdrawalPage instead.
                page = if (isRefresh) 1 else withdrawalPage
            }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetWithdrawalRankingApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetWithdrawalRankingApi.Bean>>) {
                    // The test is the reverse of the points loader: a withdrawal response is
                    // dropped once the user is back on tab 0.
                    if (currentTab == 0) return
                    if (result.isRequestSuccess()) {
                        val data = result.data?.filterNotNull() ?: emptyList()
                        
                        if (isRefresh) {
                            withdrawalPage = 1
                            rankingAdapter?.setData(data.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            rankingAdapter?.addData(data.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        if (data.isEmpty()) {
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
     * 启动太阳旋转动画
     */
    private fun startSunRotationAnimation(sunImageView: ImageView) {
        // This animates the view's rotation property from 0 to 360 degrees.
        val rotationAnimator = ObjectAnimator.ofFloat(sunImageView, "rotation", 0f, 360f).apply {
            // 10000 ms per full turn; with the linear interpolator this is a steady 36 degrees per
            // second.
            duration = 10000 // 10秒完成一圈旋转
            repeatCount = ObjectAnimator.INFINITE
            interpolator = LinearInterpolator() // 使用线性插值器，保证匀速旋转
        }
        rotationAnimator.start()
        // The animator is kept in a field so that onDestroy can cancel it, since INFINITE repeats
        // never end by themselves.
        sunAnimator = rotationAnimator
    }

    override fun onDestroy() {
        // The endless rotation is stopped before the base teardown runs, and the field is cleared.
        sunAnimator?.cancel()
        sunAnimator = null
        super.onDestroy()
    }

    /**
     * 点击列表项
     */
    private fun onItemClick(position: Int) {
        val item = rankingAdapter?.getItem(position)
        if (item != null) {
            // The cast follows currentTab and assumes the adapter holds Beans of the current tab.
            // If the item is of another type, the cast gives null and no screen opens.
            val userId = when {
                currentTab == 0 -> (item as? GetPointsRankingApi.Bean)?.user_id
                else -> (item as? GetWithdrawalRankingApi.Bean)?.user_id
            }
            
            // user_id is turned into a string before it is passed to the profile screen.
            if (userId != null) {
                // 跳转到用户详情页
                OtherProfileActivity.start(this, userId.toString())
            }
        }
    }
}
