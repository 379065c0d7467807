/*
 * Shows the user's points total and withdrawal amount in a list header, with two switchable record
 * lists below it: points records and withdrawal records. Both lists share one RecyclerView and one
 * SmartRefreshLayout. Switching tabs swaps the adapter, and each tab keeps its own adapter and
 * next-page counter, so rows it has loaded survive the switch. Pull-to-refresh reloads page 1 of
 * the active tab and the summary, while load-more asks for the active tab's next page. The stored
 * summary response is read later by the withdrawal button.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.points.GetPointsRecordsApi
import com.cybeto.caihonglvxing.http.api.points.GetPointsSummaryApi
import com.cybeto.caihonglvxing.http.api.points.GetWithdrawalRecordsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.common.SystemArticleActivity
import com.cybeto.caihonglvxing.ui.adapter.PointsRecordAdapter
import com.cybeto.caihonglvxing.ui.adapter.WithdrawalRecordAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 *    desc   : 积分详情页面
 */
class PointsDetailActivity : AppActivity(), OnRefreshLoadMoreListener {

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_list)

    /**
     * Inflated once in initView, so every header getter below returns null until then. Each getter
     * runs findViewById on every access rather than caching the view.
     */
    private var headerView: View? = null
    private val ivBackground: ImageView? get() = headerView?.findViewById(R.id.iv_background)
    private val tvTotalPoints: TextView? get() = headerView?.findViewById(R.id.tv_total_points)
    private val btnHowToEarn: TextView? get() = headerView?.findViewById(R.id.btn_how_to_earn)
    private val tvWithdrawalInfo: TextView? get() = headerView?.findViewById(R.id.tv_withdrawal_info)
    private val btnWithdrawal: TextView? get() = headerView?.findViewById(R.id.btn_withdrawal)
    private val btnRanking: TextView? get() = headerView?.findViewById(R.id.btn_ranking)
    private val tabPoints: TextView? get() = headerView?.findViewById(R.id.tab_points)
    private val tabWithdrawal: TextView? get() = headerView?.findViewById(R.id.tab_withdrawal)
    private val viewIndicator: View? get() = headerView?.findViewById(R.id.view_indicator)

    private var currentTab = 0 // 0: 积分记录, 1: 提取记录
    private var pointsAdapter: PointsRecordAdapter? = null
    private var withdrawalAdapter: WithdrawalRecordAdapter? = null
    /**
     * Page that the next points load-more requests. A successful refresh sets it to 1 and each
     * non-empty page adds one, so after a refresh that returns rows it is 2.
     */
    private var pointsPage = 1
    /**
     * Same counter for withdrawal records, kept separate so the two tabs never share a page
     * sequence.
     */
    private var withdrawalPage = 1
    /**
     * Summary from the last successful response. It is null until one arrives, and the withdrawal
     * button then treats the balance as 0 points.
     */
    private var summaryData: GetPointsSummaryApi.Bean? = null

    override fun getLayoutId(): Int = R.layout.activity_points_detail

    override fun initView() {
        // 添加头部布局
        headerView = LayoutInflater.from(this).inflate(R.layout.layout_points_header,
            recyclerView, false)
        // Inflating with the RecyclerView as parent but without attaching gives the header proper
        // layout params, and addHeaderView then attaches it. This must come before the background
        // load and the listeners below, because they reach header views through headerView.
        recyclerView?.addHeaderView(headerView)
        
        // 加载背景图
        loadBackgroundImage()
        
        // 初始化适配器
        pointsAdapter = PointsRecordAdapter(this)
        withdrawalAdapter = WithdrawalRecordAdapter(this)

        // The points tab is shown first, matching the initial currentTab of 0.
        recyclerView?.adapter = pointsAdapter

        refreshLayout?.setOnRefreshLoadMoreListener(this)

        // Tab切换事件
        tabPoints?.setOnClickListener { switchTab(0) }
        tabWithdrawal?.setOnClickListener { switchTab(1) }

        // 按钮事件
        btnHowToEarn?.setOnClickListener {
            SystemArticleActivity.start(this, 10)
        }

        btnWithdrawal?.setOnClickListener {
            // If the summary has not loaded or has no points, this is 0 and the threshold check
            // rejects the tap. For example, 99 points shows the toast, while 100 or more opens
            // WithdrawalActivity with that count.
            val points = summaryData?.points ?: 0
            if (points < 100) {
                toast("提现门槛:100积分")
                return@setOnClickListener
            }
            WithdrawalActivity.start(this, points)
        }

        btnRanking?.setOnClickListener {
            RankingActivity.start(this)
        }

        // 初始化Tab样式和指示器
        tabPoints?.setTextColor(resources.getColor(R.color.common_text_color, null))
        tabPoints?.setTypeface(null, Typeface.BOLD)
        tabWithdrawal?.setTextColor(resources.getColor(R.color.common_text_hint_color, null))
        tabWithdrawal?.setTypeface(null, Typeface.NORMAL)
        // Starting styles are set here directly because switchTab returns early for the tab that
        // is already current, so calling switchTab(0) would do nothing.
        updateTabIndicator(0)
    }

    override fun initData() {
        // Both requests go out at once, and the summary and the first points page fill in
        // independently as their callbacks arrive.
        loadSummary()
        loadPointsData(true)
    }

    /**
     * 加载背景图
     */
    private fun loadBackgroundImage() {
        // If ivBackground is null the function returns before into is reached, so Glide is given
        // no target. CenterCrop fills the view and trims the overflow.
        GlideApp.with(this)
            .load("https://www.app-resources.example/attach_files/miniprogram_resource/pointsBg.jpg")
            .transform(CenterCrop())
            .into(ivBackground ?: return)
    }

    /**
     * 加载积分概要
     */
    private fun loadSummary() {
        EasyHttp.get(this)
            .api(GetPointsSummaryApi().build())
            .request(object : HttpCallbackProxy<HttpData<GetPointsSummaryApi.Bean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetPointsSummaryApi.Bean>) {
                    // A response that arrives but reports failure in its body is ignored, leaving
                    // the previous summary and header text in place.
                    if (result.isRequestSuccess()) {
                        summaryData = result.data
                        updateSummaryUI()
                    }
                }

                // Failure handling is left to HttpCallbackProxy. Unlike the list loads, no refresh
                // state needs closing here, and the header keeps its earlier values.
                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                }
            })
    }

    /**
     * 更新概要UI
     */
    private fun updateSummaryUI() {
        summaryData?.let {
            tvTotalPoints?.text = "${it.points ?: 0}"
            // Missing values show as 0. For example, null points gives "0", and
            // total_withdrawal_money of 12.5 gives "12.50" through the two-decimal format.
            val withdrawalAmount = it.total_withdrawal_money ?: 0.0
            tvWithdrawalInfo?.text = "已提现：${String.format("%.2f", withdrawalAmount)}元"
            
            val points = it.points ?: 0
            // The button is disabled and dimmed to half opacity only when there are no points. A
            // balance from 1 to 99 stays enabled, and the click handler then shows the threshold
            // toast.
            btnWithdrawal?.isEnabled = points > 0
            btnWithdrawal?.alpha = if (points > 0) 1.0f else 0.5f
        }
    }

    /**
     * 切换Tab
     */
    private fun switchTab(tab: Int) {
        // The early return keeps a tap on the current tab from restyling, resetting the
        // no-more-data state or reloading.
        if (currentTab == tab) return
        currentTab = tab

        // 更新Tab样式
        if (tab == 0) {
            tabPoints?.setTextColor(resources.getColor(R.color.common_text_color, null))
            tabPoints?.setTypeface(null, Typeface.BOLD)
            tabWithdrawal?.setTextColor(resources.getColor(R.color.common_text_hint_color, null))
            tabWithdrawal?.setTypeface(null, Typeface.NORMAL)
        } else {
            tabWithdrawal?.setTextColor(resources.getColor(R.color.common_text_color, null))
            tabWithdrawal?.setTypeface(null, Typeface.BOLD)
            tabPoints?.setTextColor(resources.getColor(R.color.common_text_hint_color, null))
            tabPoints?.setTypeface(null, Typeface.NORMAL)
        }

        // 更新指示器位置
        updateTabIndicator(tab)

        // 切换适配器
        recyclerView?.adapter = if (tab == 0) pointsAdapter else withdrawalAdapter
        // The refresh layout is shared, so a no-more-data state reached on one tab would otherwise
        // block load-more on the other.
        refreshLayout?.setNoMoreData(false)

        // 加载数据
        if (tab == 0) {
            // Only an empty adapter triggers a fresh load, so a tab seen before shows its cached
            // rows and relies on pull-to-refresh for new data. If the adapter is null, the
            // comparison is false and nothing loads.
            if (pointsAdapter?.count == 0) {
                loadPointsData(true)
            }
        } else {
            if (withdrawalAdapter?.count == 0) {
                loadWithdrawalData(true)
            }
        }
    }

    /**
     * 更新Tab指示器
     */
    private fun updateTabIndicator(tab: Int) {
        // Posting defers the work until after layout, when tab widths are normally known. The
        // existing check covers a pass that still sees zero.
        viewIndicator?.post {
            val textWidth = tabPoints?.width ?: 0
            // 尚未完成测量时不移动指示器
            if (textWidth > 0) {
                val indicatorWidth = viewIndicator?.width ?: 0
                val screenWidth = resources.displayMetrics.widthPixels

                // Both positions use the points tab's width. For example, with textWidth 200,
                // indicator 40 and screen 1080, tab 0 gives 100 - 20 = 80, and tab 1 gives (1080 -
                // 100) - 20 = 960, centring on a tab of that width flush with the right edge.
                val translationX = if (tab == 0) {
                    // 积分记录：指示器在左侧，居中对齐文字
                    (textWidth / 2f) - (indicatorWidth / 2f)
                } else {
                    // 提取记录：指示器在右侧，居中对齐文字
                    (screenWidth - textWidth / 2f) - (indicatorWidth / 2f)
                }

                viewIndicator?.translationX = translationX
            }
        }
    }

    /**
     * 加载积分记录
     */
    private fun loadPointsData(isRefresh: Boolean) {
        // A refresh always asks for the first page, and resets the page once it succeeds.
        EasyHttp.get(this)
            .api(GetPointsRecordsApi().apply { setPage(if (isRefresh) 1 else pointsPage) }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetPointsRecordsApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetPointsRecordsApi.Bean>>) {
                    if (result.isRequestSuccess()) {
                        // Null entries are dropped and a null list becomes empty, so the empty
                        // check below also ends paging when the body carries no list.
                        val data = result.data?.filterNotNull() ?: emptyList()
                        if (isRefresh) {
                            pointsPage = 1
                            pointsAdapter?.setData(data.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            pointsAdapter?.addData(data.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // An empty page, even on refresh, marks the end of the list; otherwise the
                        // counter moves on. For example, a refresh with 10 rows sets it to 2, and
                        // the next load-more asks for page 2.
                        if (data.isEmpty()) {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        } else {
                            pointsPage++
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // Passing false closes the matching refresh or load-more animation as failed.
                    // The page counter is unchanged, so a retried load-more asks for the same
                    // page.
                    if (isRefresh) {
                        refreshLayout?.finishRefresh(false)
                    } else {
                        refreshLayout?.finishLoadMore(false)
                    }
                }
            })
    }

    /**
     * 加载提取记录
     */
    private fun loadWithdrawalData(isRefresh: Boolean) {
        // Mirrors loadPointsData for withdrawal records, using withdrawalPage and
        // withdrawalAdapter. A refresh requests page 1 and resets withdrawalPage to 1 once it
        // succeeds.
        EasyHttp.get(this)
            .api(GetWithdrawalRecordsApi().apply { setPage(if (isRefresh) 1 else withdrawalPage) }.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetWithdrawalRecordsApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetWithdrawalRecordsApi.Bean>>) {
                    if (result.isRequestSuccess()) {
                        val data = result.data?.filterNotNull() ?: emptyList()
                        if (isRefresh) {
                            withdrawalPage = 1
                            withdrawalAdapter?.setData(data.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            withdrawalAdapter?.addData(data.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // An empty page stops further load-more on the shared layout, and a
                        // non-empty one advances withdrawalPage by one.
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
     * Reloads the summary together with the active tab's first page, so the header and the list
     * refresh at once. The inactive tab keeps its cached rows.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            loadPointsData(true)
        } else {
            loadWithdrawalData(true)
        }
        loadSummary()
    }

    /**
     * Only the active tab pages forward, and the summary is not reloaded on load-more.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        if (currentTab == 0) {
            loadPointsData(false)
        } else {
            loadWithdrawalData(false)
        }
    }
}
