/*
 * Shows a paged list of notifications for one category, opened through start with the category id
 * and name as extras. initView reads those extras, sets the title, and wires the refresh layout
 * and adapter. initData then marks the category as read and loads the first page. Pull-to-refresh
 * and load-more both go through getData, which shares the page counter with the adapter contents.
 * Tapping an item of type 1 or 2 opens the matching post.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetNotificationListApi
import com.cybeto.caihonglvxing.http.api.chat.MarkCategoryReadApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.NotificationListAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

class NotificationListActivity: AppActivity(),
    OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener {

    companion object {
        private const val INTENT_KEY_CATEGORY_ID = "category_id"
        private const val INTENT_KEY_CATEGORY_NAME = "category_name"
        
        /**
         * Either value may be null. initView reads them back under the same keys, and a null
         * categoryId makes markCategoryAsRead send nothing.
         */
        fun start(context: Context, categoryId: String?, categoryName: String?) {
            val intent = Intent(context, NotificationListActivity::class.java)
            intent.putExtra(INTENT_KEY_CATEGORY_ID, categoryId)
            intent.putExtra(INTENT_KEY_CATEGORY_NAME, categoryName)
            context.startActivity(intent)
        }
    }

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_notification_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_notification_list)

    private var adapter: NotificationListAdapter? = null
    /**
     * Next page to ask for on load-more. A successful refresh resets it to 1, and each successful
     * response with items adds one.
     */
    private var page = 1
    private var categoryId: String? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_notification_list
    }

    override fun initView() {
        val context = this@NotificationListActivity
        categoryId = getString(INTENT_KEY_CATEGORY_ID)
        val categoryName = getString(INTENT_KEY_CATEGORY_NAME)
        
        // 设置标题
        setTitle(categoryName)
        // 设置刷新头部
        refreshLayout?.setRefreshHeader(RefreshLottieHeader(context))
        // 设置下拉刷新监听
        refreshLayout?.setOnRefreshLoadMoreListener(this)
        // 初始化列表adapter
        recyclerView?.let {
            // The adapter is only created when the list view is found. Otherwise it stays null and
            // every adapter?. call below does nothing.
            adapter = NotificationListAdapter(context).apply {
                setOnItemClickListener(this@NotificationListActivity)
            }
            it.adapter = adapter
        }
    }

    override fun initData() {
        // 进入页面时，标记该分类的消息为已读
        markCategoryAsRead()
        // The mark-read request is not awaited, so this list request starts at once and may finish
        // first.
        getData(true)
    }
    
    /**
     * 标记分类消息为已读
     */
    private fun markCategoryAsRead() {
        val category = categoryId ?: return
        
        // The result is ignored either way, so a failed mark-read leaves the list loading
        // normally.
        EasyHttp.post(this)
            .api(MarkCategoryReadApi().setCategory(category).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // 标记已读成功，不需要特殊处理
                }

                override fun onHttpFail(throwable: Throwable) {
                    // 标记已读失败时忽略
                }
            })
    }


    private fun getData(isRefresh: Boolean) {
        // A refresh asks for page 1 and resets page once it succeeds, so after it succeeds with
        // items the next load-more asks for page 2.
        EasyHttp.get(this)
            .api(GetNotificationListApi().apply {
                setPage(if (isRefresh) 1 else page)
                setPageSize(20)
                setCategory(categoryId)
            })
            .request(object : HttpCallbackProxy<HttpData<List<GetNotificationListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetNotificationListApi.Bean>>) {
                    if (result.isRequestSuccess()){
                        // A null list becomes empty and null entries are dropped, so a response
                        // with only nulls counts as no data.
                        val data = result.data?.filterNotNull()?.toMutableList() ?: mutableListOf()
                        if (isRefresh) {
                            page = 1
                            adapter?.setData(data)
                            refreshLayout?.finishRefresh()
                        } else {
                            adapter?.addData(data)
                            refreshLayout?.finishLoadMore()
                        }
                        // For example, a refresh returning 20 items sets page to 1 then 2. A
                        // load-more for page 2 returning 5 makes it 3, and one returning nothing
                        // stops further loading.
                        if (data.isNotEmpty()) {
                            page++
                        } else {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        }
                    } else {
                        // A response the server marks unsuccessful only stops the spinner. page is
                        // unchanged, so the next load-more asks for the same page again.
                        if (isRefresh) {
                            refreshLayout?.finishRefresh()
                        } else {
                            refreshLayout?.finishLoadMore()
                        }
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The base proxy handles the error first. The indicator is then finished so it
                    // does not keep spinning.
                    super.onHttpFail(throwable)
                    // 请求失败，完成刷新/加载更多
                    if (isRefresh) {
                        refreshLayout?.finishRefresh()
                    } else {
                        refreshLayout?.finishLoadMore()
                    }
                }
            })
    }

    // 下拉刷新
    override fun onRefresh(refreshLayout: RefreshLayout) {
        getData(true)
    }

    // 上拉加载
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        getData(false)
    }

    override fun onItemClick(
        recyclerView: RecyclerView,
        itemView: View,
        position: Int
    ) {
        val item = adapter?.getItem(position)
        // A null item or any other type does nothing.
        when (item?.type) {
            1, 2 -> {
                // 跳转到对应帖子
                val targetId = item.target_id
                if (!targetId.isNullOrEmpty()) {
                    try {
                        // target_id must parse as an Int. For example, "42" opens post 42, while a
                        // non-numeric id throws and the tap is ignored.
                        PostDetailActivity.start(this, targetId.toInt())
                    } catch (e: NumberFormatException) {
                        // 帖子ID解析失败
                    }
                }
            }
        }
    }
}
