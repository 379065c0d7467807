/*
 * Shows the user's attended activities as a paged list: a refresh loads page 1 and load-more
 * fetches the next page. initView wires the adapter and the refresh/load-more listener, and
 * initData then starts an automatic refresh, so initView must run first. onRefresh replaces the
 * adapter's data and picks the empty, error or content status view, while onLoadMore appends. Both
 * callbacks tell the refresh layout whether more pages may follow, based on how many items came
 * back. Tapping a row opens its detail screen by id.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.activity.GetActivityApi
import com.cybeto.caihonglvxing.http.api.activity.GetMyAttendedActivityApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.adapter.ActivityAdapter
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 功能：我参与的活动
 */
class MyAttendedActActivity: AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener, StatusAction {
    /**
     * Views are looked up on first use and may be null, which is why every use goes through a safe
     * call.
     */
    private val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.rl_my_attended_activity_refresh) }
    private val recyclerView: WrapRecyclerView? by lazy { findViewById(R.id.rv_my_attended_activity_list) }
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_status)

    /**
     * Created in initView and shared by both request paths, which replace or append its contents.
     */
    private var adapter: ActivityAdapter? = null

    override fun getLayoutId() = R.layout.activity_my_attended_activity

    override fun initView() {
        adapter = ActivityAdapter(this)
        adapter?.setOnItemClickListener(this)
        recyclerView?.adapter = adapter

        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // 自动刷新
        refreshLayout?.autoRefresh()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // Always asks for page 1, so a refresh restarts the list from the top.
        EasyHttp.get(this).api(GetMyAttendedActivityApi().setPage(1))
            .request(object : HttpCallbackProxy<HttpData<MutableList<GetActivityApi.Bean>>>(this) {

                override fun onHttpSuccess(result: HttpData<MutableList<GetActivityApi.Bean>>) {
                    // A response that arrives but reports failure is handled like a network
                    // failure; the error view appears only when the list is empty, so rows already
                    // on screen stay visible.
                    if (!result.isRequestSuccess()) {
                        refreshLayout.finishRefresh(false)
                        if (adapter != null && adapter!!.count == 0)
                            showError(object : StatusLayout.OnRetryListener {
                                override fun onRetry(layout: StatusLayout) {
                                    // Retry reruns the same refresh with the same layout.
                                    onRefresh(refreshLayout)
                                }
                            })
                        return
                    }

                    // Null items are dropped and a null body becomes an empty list, so the adapter
                    // never receives nulls.
                    val listData = result.getData()?.filterNotNull()?.toMutableList()?: arrayListOf()
                    this@MyAttendedActActivity.adapter?.setData(listData)

                    refreshLayout.finishRefresh()

                    // 是否需要显示空布局
                    if (this@MyAttendedActActivity.adapter?.count == 0) {
                        showEmpty()
                    } else {
                        // 隐藏空布局
                        showComplete()
                    }

                    // A short page ends paging: 12 items closes load-more, while 20 or more
                    // re-enables it after an earlier end.
                    if (listData.size < 20) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    } else {
                        refreshLayout.resetNoMoreData()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    refreshLayout.finishRefresh(false)
                    if (adapter != null && adapter!!.count == 0)
                        showError(object : StatusLayout.OnRetryListener {
                            override fun onRetry(layout: StatusLayout) {
                                onRefresh(refreshLayout)
                            }
                        })
                }
            })
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {

        // Requests the page after the adapter's pageNumber, so the adapter must already exist from
        // initView.
        EasyHttp.get(this).api(GetMyAttendedActivityApi().setPage(adapter!!.pageNumber + 1))
            .request(object : HttpCallbackProxy<HttpData<MutableList<GetActivityApi.Bean>>>(this) {

                override fun onHttpSuccess(result: HttpData<MutableList<GetActivityApi.Bean>>) {
                    // Failures here only stop the load-more spinner; existing rows and the status
                    // view are left as they are.
                    if (!result.isRequestSuccess()) {
                        refreshLayout.finishLoadMore(false)
                        return
                    }

                    val listData = result.getData()?.filterNotNull()?.toMutableList()?: arrayListOf()
                    this@MyAttendedActActivity.adapter?.addData(listData)

                    refreshLayout.finishLoadMore()

                    // Unlike refresh, a full page does not reset the no-more state.
                    if (listData.size < 20) {
                        refreshLayout.finishLoadMoreWithNoMoreData()
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    refreshLayout.finishLoadMore(false)
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // Rows without an id are ignored.
        val item = adapter?.getItem(position)
        item?.id?.let { ActivityDetailActivity.start(this@MyAttendedActActivity, it) }
    }

    /**
     * Supplies the layout that showError, showEmpty and showComplete act on.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }
}
