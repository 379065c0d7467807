/*
 * Shows a paged list of credit records from GetCreditRecordApi in a pull-to-refresh list, with a
 * rules link in the title bar. initData and onRefresh call loadData(true), which replaces the
 * adapter's data; onLoadMore calls loadData(false), which appends to it. The page field holds the
 * next page to request and moves forward only when a page comes back non-empty. An empty page
 * therefore ends paging, and a failed page is requested again on the next load-more.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.credit.GetCreditRecordApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ui.activity.common.BrowserActivity
import com.cybeto.caihonglvxing.ui.adapter.CreditRecordAdapter
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 *    desc   : 积分记录页面
 */
class CreditRecordActivity : AppActivity(), OnRefreshLoadMoreListener {

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_credit_record_list)

    /**
     * Set in initView; until then the calls in loadData that update the list do nothing.
     */
    private var adapter: CreditRecordAdapter? = null
    /**
     * The next page number that load-more requests. After a refresh that returns records it
     * becomes 2, so the first load-more asks for page 2 with 20 records per page.
     */
    private var page = 1
    private val pageSize = 20

    override fun getLayoutId(): Int = R.layout.activity_credit_record

    override fun initView() {
        adapter = CreditRecordAdapter(this)
        recyclerView?.setAdapter(adapter)
        // This activity handles both pull-down refresh and pull-up load-more.
        refreshLayout?.setOnRefreshLoadMoreListener(this)

        // onRightClick handles taps on this title.
        setRightTitle("规则")
    }

    override fun initData() {
        loadData(true)
    }

    private fun loadData(isRefresh: Boolean) {
        EasyHttp.get(this)
            .api(
                GetCreditRecordApi().apply {
                    // The qualifier makes sure the activity's fields are read, not any same-named
                    // member of the api object.
                    // A refresh always starts over from the first page, whatever was loaded before,
                    // and resets page once it succeeds.
                    setPage(if (isRefresh) 1 else this@CreditRecordActivity.page)
                    setPageSize(this@CreditRecordActivity.pageSize)
                }.build()
            )
            .request(object :
                HttpCallbackProxy<HttpData<List<GetCreditRecordApi.Bean?>>>(this@CreditRecordActivity) {
                override fun onHttpSuccess(result: HttpData<List<GetCreditRecordApi.Bean?>>) {
                    // isRequestSuccess is checked inside onHttpSuccess as well; when it is false,
                    // neither the list nor page changes.
                    if (result.isRequestSuccess) {
                        val data = result.data
                        // Null entries are dropped, and a null data list is treated as empty.
                        val list = data?.filterNotNull() ?: emptyList()

                        if (isRefresh) {
                            page = 1
                            adapter?.setData(list.toMutableList())
                            refreshLayout?.finishRefresh()
                        } else {
                            adapter?.addData(list.toMutableList())
                            refreshLayout?.finishLoadMore()
                        }

                        // Runs for both refresh and load-more: an empty page marks the end of the
                        // data, and otherwise page moves past the page just shown.
                        if (list.isEmpty()) {
                            refreshLayout?.finishLoadMoreWithNoMoreData()
                        } else {
                            page++
                        }
                    }
                }

                // page is not changed on failure, so the next load-more requests the same page
                // again; the false argument marks the refresh or load as failed.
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

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadData(true)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        loadData(false)
    }

    /**
     * Opens the credit rules web page in BrowserActivity.
     */
    override fun onRightClick(titleBar: TitleBar) {
        // 跳转到规则详情 H5 页面
        BrowserActivity.start(this, "https://www.app-host.example/travel/credit_rules.html")
    }
}
