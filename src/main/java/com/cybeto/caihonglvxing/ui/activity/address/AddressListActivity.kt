/*
 * Shows the user's delivery addresses in a paged, pull-to-refresh list and lets them add, edit or
 * delete entries. In select mode, tapping an entry returns it to the caller as JSON. Every load
 * goes through loadData, which picks the page from LoadType, fetches it with EasyHttp, then
 * replaces or appends the adapter data and updates the empty/complete status and the no-more-data
 * footer. Failures go to handleRequestFailure. The page field is shared: INIT and REFRESH reset it
 * to 1, LOAD_MORE raises it before the request, and a failed LOAD_MORE lowers it again.
 */
package com.cybeto.caihonglvxing.ui.activity.address

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContracts
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.address.DeleteAddressApi
import com.cybeto.caihonglvxing.http.api.address.GetAddressListApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.AddressListAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener

/**
 * 功能描述：收货地址列表页面，支持列表展示、刷新、加载更多及删除操作。
 */
class AddressListActivity : AppActivity(), OnRefreshLoadMoreListener, StatusAction {

    companion object {

        /**
         * Boolean extra read by selectForResult. createIntentForSelect sets it to true; start
         * leaves it absent, so it reads as false.
         */
        const val EXTRA_SELECT_FOR_RESULT = "extra_address_list_select_for_result"
        /**
         * Result extra key holding the chosen address, serialized with the shared Gson instance.
         */
        const val EXTRA_SELECTED_ADDRESS_JSON = "extra_address_list_selected_json"

        fun start(context: Context) {
            context.startActivity(Intent(context, AddressListActivity::class.java))

        }

        /**
         * Meant for a result launcher; on RESULT_OK the caller reads EXTRA_SELECTED_ADDRESS_JSON
         * from the returned data.
         */
        fun createIntentForSelect(context: Context): Intent {
            return Intent(context, AddressListActivity::class.java)
                .putExtra(EXTRA_SELECT_FOR_RESULT, true)
        }
    }

    /**
     * Decides both which page is requested and how success and failure treat the list and the
     * refresh footer.
     */
    private enum class LoadType {
        INIT,
        REFRESH,
        LOAD_MORE,
    }

    private val statusLayout: StatusLayout by lazyFindViewById(R.id.sl_address_list_status)
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_address_list_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_address_list)

    private var adapter: AddressListAdapter? = null
    /** 当前列表请求的页码，初始为第一页。 */
    private var page: Int = 1
    /** 列表页每页固定展示的数据规模，统一控制加载更多判断阈值。 */
    private val pageSize: Int = 20
    /** 地址新增/编辑页面回调处理器，操作成功后用于刷新列表。 */
    private val addressEditLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // Only RESULT_OK reloads the list; any other result leaves the current list as it is.
            loadData(LoadType.REFRESH, refreshLayout)
        }
    }
    /** 是否以结果回传模式打开当前页面。 */
    private val selectForResult: Boolean by lazy {
        // Evaluated once, on first access in initView, from the launching intent.
        intent.getBooleanExtra(EXTRA_SELECT_FOR_RESULT, false)
    }

    override fun getLayoutId(): Int = R.layout.activity_address_list

    override fun initView() {
        setTitle(R.string.address_list_title)
        setRightTitle(R.string.address_action_add)
        adapter = AddressListAdapter(this).apply {
            // onItemClick is only assigned in select mode.
            if (selectForResult) {
                // Puts the bean as JSON into a RESULT_OK intent and finishes, so the caller's
                // launcher receives the selection.
                onItemClick = { bean ->
                    setResult(
                        Activity.RESULT_OK,
                        android.content.Intent()
                            .putExtra(
                                EXTRA_SELECTED_ADDRESS_JSON,
                                GsonFactory.getSingletonGson().toJson(bean)
                            )
                    )
                    finish()
                }
            }
            onEditClick = { bean ->
                addressEditLauncher.launch(AddressEditActivity.createIntentForEdit(this@AddressListActivity, bean))
            }
            onDeleteClick = { bean ->
                showDeleteConfirm(bean)
            }
        }
        recyclerView?.adapter = adapter
        // The activity handles both gestures itself and routes each to loadData with the matching
        // LoadType.
        refreshLayout?.setOnRefreshLoadMoreListener(this)
    }

    override fun initData() {
        // 页面首次进入执行初始化加载，拉取第一页数据。
        loadData(LoadType.INIT, refreshLayout)
    }

    override fun onRightClick(titleBar: TitleBar) {
        addressEditLauncher.launch(AddressEditActivity.createIntentForAdd(this))
    }

    /**
     * The given RefreshLayout is the one whose refresh or load-more state gets finished; callers
     * pass either the gesture's layout or the activity's own.
     */
    private fun loadData(type: LoadType, refresh: RefreshLayout? = null) {
        // 根据刷新类型调整分页参数，保证刷新和加载更多语义正确。
        val requestPage = when (type) {
            LoadType.INIT, LoadType.REFRESH -> 1
            // Pre-increment moves the page forward before the request. For example, page 1 becomes
            // 2 and page 2 is requested; a failure rolls it back.
            LoadType.LOAD_MORE -> ++page
        }
        EasyHttp.get(this)
            .api(GetAddressListApi().setPage(requestPage).setPageSize(pageSize).build())
            .request(object : HttpCallbackProxy<HttpData<List<GetAddressListApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetAddressListApi.Bean>>) {
                    // A response that arrives but reports failure is handled the same way as a
                    // network failure.
                    if (!result.isRequestSuccess()) {
                        handleRequestFailure(type, refresh)
                        return
                    }
                    // Null data becomes an empty list, and null elements are dropped before use.
                    val newData = result.getData()?.filterNotNull().orEmpty()
                    when (type) {
                        LoadType.INIT -> {
                            // 首次加载覆盖列表数据并结束刷新状态。
                            page = 1
                            adapter?.setData(newData)
                            refresh?.finishRefresh()
                        }

                        LoadType.REFRESH -> {
                            // 下拉刷新采用覆盖式刷新，并结束刷新状态。
                            page = 1
                            adapter?.setData(newData)
                            refresh?.finishRefresh()
                        }

                        LoadType.LOAD_MORE -> {
                            // 空数据视为无更多。
                            if (newData.isNotEmpty()) {
                                adapter?.addData(newData)
                                refresh?.finishLoadMore()
                            } else {
                                refresh?.finishLoadMoreWithNoMoreData()
                            }
                        }
                    }
                    // The empty view appears only when a first-page load returns nothing. An empty
                    // load-more keeps the existing rows visible.
                    updateStatusLayout(newData.isEmpty() && (type == LoadType.INIT || type == LoadType.REFRESH))
                    // A short page marks the end. For example, 13 items against a page size of 20
                    // shows the no-more footer. Exactly 20 items resets the footer so another
                    // load-more can run; if the next page is then empty, that ends the list.
                    updateLoadMoreState(newData.size < pageSize, refresh)
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    // 请求失败时按当前加载类型进入对应错误处理流程。
                    handleRequestFailure(type, refresh)
                }
            })
    }

    /**
     * resetNoMoreData matters after a full first page, because it re-enables a footer that an
     * earlier load marked as finished.
     */
    private fun updateLoadMoreState(hasNoMore: Boolean, refresh: RefreshLayout?) {
        if (hasNoMore) {
            refresh?.finishLoadMoreWithNoMoreData()
            return
        }
        refresh?.resetNoMoreData()
    }

    /**
     * 统一处理加载失败流程，根据 INIT、REFRESH、LOAD_MORE 分别处理。
     */
    private fun handleRequestFailure(type: LoadType, refresh: RefreshLayout?) {
        when (type) {
            LoadType.INIT -> {
                // The error view with retry shows only when the list is empty; otherwise the rows
                // already loaded stay on screen. The retry repeats the same load type.
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.INIT, refresh)
                        }
                    })
                }
            }

            LoadType.REFRESH -> {
                // Ends the pull animation as failed before deciding whether to show the error
                // view.
                refresh?.finishRefresh(false)
                if (adapter?.count == 0) {
                    showError(object : StatusLayout.OnRetryListener {
                        override fun onRetry(layout: StatusLayout) {
                            loadData(LoadType.REFRESH, refresh)
                        }
                    })
                }
            }

            LoadType.LOAD_MORE -> {
                // 加载更多失败时恢复页码，避免下一次继续请求错误页码。
                page = (page - 1).coerceAtLeast(1)
                refresh?.finishLoadMore(false)
            }
        }
    }

    private fun updateStatusLayout(isEmpty: Boolean) {
        // showEmpty and showComplete come from StatusAction and act on the layout returned by
        // acquireStatusLayout.
        if (isEmpty) showEmpty() else showComplete()
    }

    /**
     * 删除地址前弹出二次确认。
     */
    private fun showDeleteConfirm(bean: GetAddressListApi.Bean) {
        MessageDialog.Builder(this)
            .setMessage(R.string.address_delete_confirm)
            .setConfirm(R.string.common_confirm)
            .setCancel(R.string.common_cancel)
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    // The delete request is sent only from onConfirm, so the address is removed
                    // only after the user confirms.
                    EasyHttp.post(this@AddressListActivity)
                        .api(DeleteAddressApi().setId(bean.id).build())
                        .request(object : HttpCallbackProxy<HttpData<Any>>(this@AddressListActivity) {
                            override fun onHttpSuccess(result: HttpData<Any>) {
                                if (result.isRequestSuccess()) {
                                    toast(R.string.address_delete_success)
                                    // 删除成功后回到第一页刷新。
                                    loadData(LoadType.REFRESH, refreshLayout)
                                    return
                                }
                                // Falls back to the generic error string when the server message
                                // is null or empty; the else branch runs only when the message has
                                // text.
                                val message: CharSequence = if (result.getMessage().isNullOrEmpty()) {
                                    this@AddressListActivity.getString(R.string.common_unknown_error)
                                } else {
                                    result.getMessage()!!
                                }
                                toast(message)
                            }

                            override fun onHttpFail(throwable: Throwable) {
                                super.onHttpFail(throwable)
                                // Runs after the proxy's own failure handling. The list is not
                                // reloaded, so the address stays visible.
                                toast(R.string.common_network_error)
                            }
                        })
                }
            })
            .show()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        // 下拉刷新时重置分页数据，回到第一页重新加载地址列表。
        loadData(LoadType.REFRESH, refreshLayout)
    }

    override fun onLoadMore(refreshLayout: RefreshLayout) {
        // 上拉加载更多时追加下一页数据。
        loadData(LoadType.LOAD_MORE, refreshLayout)
    }

    /**
     * Supplies the StatusLayout that StatusAction's showEmpty, showComplete and showError operate
     * on.
     */
    override fun acquireStatusLayout(): StatusLayout = statusLayout
}
