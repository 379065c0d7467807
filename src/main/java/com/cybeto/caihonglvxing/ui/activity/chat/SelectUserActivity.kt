/*
 * Shows a pick-list of the user's conversations and returns the chosen user IDs to the caller as
 * an activity result. The list is fetched in one request, and only entries with chat_type 0 are
 * kept before being handed to ConversationSelectAdapter. The adapter holds both the rows and the
 * selection state. Each item tap toggles a row and then refreshes the Done button's enabled state
 * and count label. Tapping Done packs the selected IDs into the result intent and closes the
 * screen.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetConversationsApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.adapter.ConversationSelectAdapter
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * @desc 选择用户Activity
 */
class SelectUserActivity : AppActivity(), OnRefreshListener, BaseAdapter.OnItemClickListener {

    /**
     * Views are looked up lazily and typed nullable, so every use goes through ?. and quietly does
     * nothing if the layout lacks that id.
     */
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.refresh_layout)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_conversation_list)
    private val btnComplete: Button? by lazyFindViewById(R.id.btn_complete)

    /**
     * Stays null until initView creates it, so a response arriving before then would be dropped by
     * the adapter?. calls.
     */
    private var adapter: ConversationSelectAdapter? = null

    override fun getLayoutId(): Int = R.layout.activity_select_user

    override fun initView() {
        setTitle("选择成员")

        // 初始化下拉刷新
        val refreshHeader = RefreshLottieHeader(this)
        refreshLayout?.setRefreshHeader(refreshHeader)
        refreshLayout?.setOnRefreshListener(this)

        // 初始化RecyclerView
        adapter = ConversationSelectAdapter(this).apply {
            setOnItemClickListener(this@SelectUserActivity)
        }
        recyclerView?.adapter = adapter

        // 完成按钮
        btnComplete?.setOnClickListener {
            completeSelection()
        }

        // 初始禁用完成按钮
        updateCompleteButton()
    }

    override fun initData() {
        loadConversations()
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        loadConversations()
    }

    /**
     * 加载会话列表
     */
    private fun loadConversations() {
        EasyHttp.get(this)
            .api(GetConversationsApi().apply {
                setPage(1)
                // One request asks for page 1 with up to 1000 rows, and no further pages are
                // fetched, so conversations past the first 1000 never appear.
                setPageSize(1000)
            })
            .request(object : HttpCallbackProxy<HttpData<List<GetConversationsApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetConversationsApi.Bean>>) {
                    // The refresh spinner is stopped before the result is checked, so it ends on
                    // server-reported errors too.
                    refreshLayout?.finishRefresh()
                    if (result.isRequestSuccess()) {
                        // 只显示 chat_type = 0 的会话
                        val singleChats = (result.getData() ?: emptyList()).filter { it.chat_type == 0 }
                        adapter?.setData(singleChats.toMutableList())

                        if (singleChats.isEmpty()) {
                            toast("暂无可选择的联系人")
                        }
                    } else {
                        toast(result.message ?: "加载失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Calls the proxy's own failure handling first, then stops the spinner and
                    // shows a generic message.
                    super.onHttpFail(throwable)
                    refreshLayout?.finishRefresh()
                    toast("加载失败，请重试")
                }
            })
    }

    /**
     * 更新完成按钮状态
     */
    private fun updateCompleteButton() {
        val selectedCount = adapter?.getSelectedCount() ?: 0
        // For example, with 3 rows selected the button is enabled at full opacity and reads 完成(3);
        // with 0 it is disabled at half opacity.
        if (selectedCount > 0) {
            btnComplete?.isEnabled = true
            btnComplete?.alpha = 1.0f
            btnComplete?.text = "完成($selectedCount)"
        } else {
            btnComplete?.isEnabled = false
            btnComplete?.alpha = 0.5f
            btnComplete?.text = "完成"
        }
    }

    /**
     * 完成选择
     */
    private fun completeSelection() {
        val selectedIds = adapter?.getSelectedUserIds() ?: emptyList()
        // Guard for a click with nothing selected; no result is set and the screen stays open.
        if (selectedIds.isEmpty()) {
            toast("请选择至少一个成员")
            return
        }

        // 返回结果
        val intent = Intent()
        // putStringArrayListExtra needs an ArrayList, so the IDs are copied into one.
        intent.putStringArrayListExtra(EXTRA_SELECTED_USER_IDS, ArrayList(selectedIds))
        setResult(RESULT_OK, intent)
        finish()
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.toggleSelection(position)
        // Runs after every toggle so the button's label and enabled state match the adapter's
        // selected count.
        updateCompleteButton()
    }

    companion object {
        const val REQUEST_CODE = 1001
        private const val EXTRA_SELECTED_USER_IDS = "selected_user_ids"

        /**
         * 启动选择用户页面
         */
        fun start(context: Context) {
            val intent = Intent(context, SelectUserActivity::class.java)
            // Only an Activity context can receive the result, via REQUEST_CODE; any other context
            // just opens the screen, and its selection is not delivered back.
            if (context is Activity) {
                context.startActivityForResult(intent, REQUEST_CODE)
            } else {
                context.startActivity(intent)
            }
        }
    }
}
