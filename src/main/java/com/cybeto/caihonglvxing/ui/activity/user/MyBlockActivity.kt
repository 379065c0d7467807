/*
 * Shows a paged block list from GetBlockListApi with pull-to-refresh and load-more, and lets each
 * row be unblocked or opened as a profile. initView connects the adapter's unblock callback, item
 * clicks and the refresh listener, and initData then loads page 1. onRefresh and onLoadMore both
 * go through loadData, which shares the page counter, the adapter and the empty-view state with
 * the unblock path. An unblock removes the matching row from the adapter without reloading the
 * list.
 */
package com.cybeto.caihonglvxing.ui.activity.user

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.relation.UnblockUserApi
import com.cybeto.caihonglvxing.http.api.user.GetBlockListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.adapter.MyBlockAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * Acts as its own refresh/load-more listener and item-click listener, so both the refresh layout
 * and the adapter call back into this instance.
 */
class MyBlockActivity : AppActivity(), OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener {

    private val refreshLayout: SmartRefreshLayout by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView by lazyFindViewById(R.id.rv_list)

    /**
     * Created in initView; every use goes through ?., so a call made before then does nothing.
     */
    var adapter: MyBlockAdapter? = null

    /**
     * This is the next page to request. A successful refresh resets it to 1, and only a non-empty
     * page advances it, so a failed load-more asks for the same page again.
     */
    var page = 1

    /**
     * Rows asked for per request; the end of the list is found only from an empty page, never from
     * a page shorter than this.
     */
    private val pageSize = 20

    override fun getLayoutId(): Int {
        return R.layout.activity_refresh_list
    }

    /**
     * Nullable, so if the layout has no empty_view, updateEmptyView only toggles the list.
     */
    private val emptyView: View? by lazyFindViewById(R.id.empty_view)

    override fun initView() {
        setTitle("黑名单")

        adapter = MyBlockAdapter(this)
        // Sends each row's unblock action here; a row without a user_id is dropped in
        // handleUnblockClick.
        adapter?.onUnblockClick = { user ->
            handleUnblockClick(user)
        }
        adapter?.setOnItemClickListener(this)
        recyclerView.setAdapter(adapter)
        refreshLayout.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        loadData(true)
    }

    /**
     * A refresh always requests page 1 whatever page holds, and a load-more requests page.
     * Example: a refresh that returns 20 rows sets page to 1 and then 2, so the next load-more
     * asks for page 2; an empty page leaves page unchanged and marks the end of the data.
     */
    private fun loadData(isRefresh: Boolean) {
        val api = GetBlockListApi()
        api.setPage(if (isRefresh) 1 else page)
        api.setPageSize(pageSize)
        EasyHttp.get(this)
            .api(api.build())
            .request(object : HttpCallbackProxy<HttpData<List<GetBlockListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetBlockListApi.Bean>>) {
                    if (result.isRequestSuccess) {

                        // Null data and null rows are dropped, so a missing list counts as an
                        // empty page.
                        val list = result.getData()?.filterNotNull() ?: emptyList<GetBlockListApi.Bean>()

                        // A refresh replaces the rows and a load-more appends them; the empty view
                        // then shows only after an empty refresh, so an empty load-more keeps the
                        // loaded rows visible.
                        if (isRefresh) {
                            page = 1
                            adapter?.setData(list.toMutableList())
                            refreshLayout.finishRefresh()
                        } else {
                            adapter?.addData(list.toMutableList())
                            refreshLayout.finishLoadMore()
                        }

                        // 更新空布局显示状态
                        updateEmptyView(list.isEmpty() && isRefresh)

                        // 判断是否有更多数据
                        if (list.isEmpty()) {
                            refreshLayout.finishLoadMoreWithNoMoreData()
                        } else {
                            page++
                        }
                    } else {
                        // A server-side failure only shows its message; page and the rows stay as
                        // they were.
                        toast(result.message)
                    }
                }

                // Marks whichever gesture started this call as failed, so the refresh header or
                // the load-more footer stops.
                override fun onHttpFail(e: Throwable) {
                    super.onHttpFail(e)
                    if (isRefresh) {
                        refreshLayout.finishRefresh(false)
                    } else {
                        refreshLayout.finishLoadMore(false)
                    }
                }
            })
    }

    /**
     * 更新空布局显示状态
     */
    private fun updateEmptyView(isEmpty: Boolean) {
        // The two views are always set to opposite states: one visible, the other gone.
        emptyView?.visibility = if (isEmpty) View.VISIBLE else View.GONE
        recyclerView.visibility = if (isEmpty) View.GONE else View.VISIBLE
    }

    /**
     * 处理解除拉黑点击事件
     */
    private fun handleUnblockClick(user: GetBlockListApi.Bean) {
        // A row with no user_id returns before the loading dialog opens, so there is nothing to
        // close.
        val targetUserId = user.user_id ?: return

        showLoadingDialog()
        val api = UnblockUserApi()
        api.setTargetId(targetUserId.toString())
        EasyHttp.post(this)
            .api(api.build())
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // The dialog is closed first on this path, and onHttpFail closes it too.
                    hideLoadingDialog()
                    if (result.isRequestSuccess) {
                        // 从列表中移除该用户
                        val index = adapter?.data?.indexOfFirst {
                            it != null && it.user_id == user.user_id
                        } ?: -1
                        // The row is found by user_id, skipping null rows, not by a clicked
                        // position; if no row matches, nothing is removed but the success toast
                        // still shows.
                        if (index >= 0) {
                            adapter?.removeItem(index)
                            // 检查是否为空
                            updateEmptyView(adapter?.data?.isEmpty() == true)
                        }
                        toast("已解除拉黑")
                    } else {
                        toast(result.message)
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    hideLoadingDialog()
                    toast("解除拉黑失败")
                }
            })
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    /**
     * Opens the profile of the tapped row; a row without a user_id does nothing.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        val item = adapter?.getItem(position)
        val userId = item?.user_id
        userId?.let {
            OtherProfileActivity.start(this, userId.toString())
        }
    }
}
