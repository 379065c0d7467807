package com.cybeto.caihonglvxing.ui.fragment.home

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.constants.NotificationConstants
import com.cybeto.caihonglvxing.http.api.chat.DeleteConversationApi
import com.cybeto.caihonglvxing.http.api.chat.GetCategoryStatsApi
import com.cybeto.caihonglvxing.http.api.chat.GetConversationsApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.ConversationCacheManager
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.chat.NotificationListActivity
import com.cybeto.caihonglvxing.ui.dialog.common.MessageDialog
import com.cybeto.caihonglvxing.util.TimeUtil
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout

/**
 * 首页第三个 Tab「消息」：通知分类（含未读数）与会话列表，未读总数显示在底部导航角标上
 */
class HomeMessageFragment : TitleBarFragment<HomeActivity>(), StatusAction {

    companion object {

        /** Tab position of this page in HomeActivity, for the navigation badge. */
        private const val NAVIGATION_POSITION = 2

        fun newInstance(): HomeMessageFragment {
            return HomeMessageFragment()
        }
    }

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.srl_home_message_refresh)
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_home_message_status)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_home_message_list)

    private var categoriesLayout: LinearLayout? = null
    private var adapter: ConversationAdapter? = null

    private var categories: List<GetCategoryStatsApi.Category> = emptyList()

    /**
     * Any change to conversations or notifications, and a login or logout, reloads the page.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (view != null) {
                refreshData()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val filter = IntentFilter().apply {
            addAction(NotificationConstants.RECEIVE_CONVERSATION_CHANGED)
            addAction(NotificationConstants.RECEIVE_NEW_NOTIFICATION)
            addAction(NotificationConstants.RECEIVE_WITHDRAW_MESSAGE)
            addAction(NotificationConstants.USER_LOGIN_SUCCESS_NOTIFICATION)
            addAction(NotificationConstants.USER_LOGOUT_NOTIFICATION)
        }
        ContextCompat.registerReceiver(requireContext(), refreshReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        super.onDestroy()
        context?.unregisterReceiver(refreshReceiver)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_message
    }

    override fun initView() {
        val context = requireContext()
        refreshLayout?.setRefreshHeader(RefreshLottieHeader(context))
        refreshLayout?.setEnableLoadMore(false)
        refreshLayout?.setOnRefreshListener { refreshData() }

        adapter = ConversationAdapter(context).apply {
            setOnItemClickListener { _, _, position -> openConversation(getItem(position)) }
        }
        recyclerView?.layoutManager = LinearLayoutManager(context)
        recyclerView?.adapter = adapter

        val header = LayoutInflater.from(context).inflate(R.layout.home_message_header, recyclerView, false)
        categoriesLayout = header.findViewById(R.id.ll_home_message_categories)
        recyclerView?.addHeaderView(header)
    }

    /**
     * The cached list shows at once; the server's list replaces it on every resume.
     */
    override fun initData() {
        if (UserCacheManager.getUserIsLogin()) {
            adapter?.setData(ConversationCacheManager.getConversations().toMutableList())
        }
    }

    override fun onResume() {
        super.onResume()
        refreshData()
    }

    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }

    private fun refreshData() {
        if (!UserCacheManager.getUserIsLogin()) {
            categories = emptyList()
            showCategories()
            adapter?.clearData()
            refreshLayout?.finishRefresh()
            updateBadge()
            showEmpty()
            return
        }
        loadCategories()
        loadConversations()
    }

    private fun loadCategories() {
        EasyHttp.get(this)
            .api(GetCategoryStatsApi())
            .request(object : HttpCallbackProxy<HttpData<GetCategoryStatsApi.ResponseBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetCategoryStatsApi.ResponseBean>) {
                    if (!result.isRequestSuccess()) return
                    categories = result.getData()?.categories ?: emptyList()
                    showCategories()
                    updateBadge()
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The conversation request reports a failure; the categories stay as they were.
                }
            })
    }

    private fun loadConversations() {
        EasyHttp.get(this)
            .api(GetConversationsApi().setPage(1).setPageSize(1000))
            .request(object : HttpCallbackProxy<HttpData<List<GetConversationsApi.Bean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GetConversationsApi.Bean>>) {
                    refreshLayout?.finishRefresh()
                    if (!result.isRequestSuccess()) {
                        toast(result.message ?: "加载失败")
                        showListState()
                        return
                    }
                    val list = result.getData() ?: emptyList()
                    ConversationCacheManager.saveConversations(list)
                    adapter?.setData(list.toMutableList())
                    updateBadge()
                    showListState()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    refreshLayout?.finishRefresh()
                    // The cached list stays; with nothing at all the error page offers a retry.
                    if (adapter?.itemCount == 0 && categories.isEmpty()) {
                        showError { refreshData() }
                    } else {
                        showComplete()
                    }
                }
            })
    }

    private fun showListState() {
        if (adapter?.itemCount == 0 && categories.isEmpty()) {
            showEmpty()
        } else {
            showComplete()
        }
    }

    /**
     * One row a notification category, with its latest notification and unread count.
     */
    private fun showCategories() {
        val layout = categoriesLayout ?: return
        layout.removeAllViews()
        layout.visibility = if (categories.isEmpty()) View.GONE else View.VISIBLE
        val inflater = LayoutInflater.from(layout.context)
        categories.forEach { category ->
            val row = inflater.inflate(R.layout.home_message_category_item, layout, false)
            val last = category.last_notification
            row.findViewById<TextView>(R.id.tv_category_name)?.text = category.category_name
            row.findViewById<TextView>(R.id.tv_category_content)?.text = last?.title ?: last?.content ?: "暂无通知"
            row.findViewById<TextView>(R.id.tv_category_time)?.text =
                TimeUtil.getRelativeTime(last?.created_at) ?: ""
            bindUnread(row.findViewById(R.id.tv_category_unread), category.unread_count ?: 0)
            row.findViewById<ImageView>(R.id.iv_category_icon)?.let {
                GlideApp.with(this)
                    .load(last?.icon)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .circleCrop()
                    .into(it)
            }
            row.setOnClickListener {
                NotificationListActivity.start(requireContext(), category.category?.toString(), category.category_name)
            }
            layout.addView(row)
        }
    }

    /**
     * Unread notifications and unread messages of conversations that are not muted.
     */
    private fun updateBadge() {
        val notifications = categories.sumOf { it.unread_count ?: 0 }
        val messages = adapter?.getData()?.filter { it.is_muted != true }?.sumOf { it.unread_count ?: 0 } ?: 0
        getAttachActivity()?.setNavigationBadge(NAVIGATION_POSITION, notifications + messages)
    }

    private fun openConversation(conversation: GetConversationsApi.Bean) {
        val conversationId = conversation.id?.toString()
        if (conversation.chat_type == 0) {
            val myId = UserCacheManager.getUserId()
            val targetUserId = if (conversation.from_user_id == myId) conversation.to_user_id else conversation.from_user_id
            ChatActivity.start(requireContext(), conversationId, targetUserId, conversation.username)
        } else {
            ChatActivity.start(requireContext(), conversationId, null, conversation.group_name, conversation.group_id)
        }
    }

    private fun confirmDelete(conversation: GetConversationsApi.Bean) {
        MessageDialog.Builder(requireContext())
            .setTitle("提示")
            .setMessage("确定删除该会话吗？")
            .setConfirm(R.string.common_confirm)
            .setCancel(R.string.common_cancel)
            .setListener(object : MessageDialog.OnListener {
                override fun onConfirm(dialog: BaseDialog) {
                    deleteConversation(conversation)
                }
            })
            .show()
    }

    private fun deleteConversation(conversation: GetConversationsApi.Bean) {
        EasyHttp.post(this)
            .api(DeleteConversationApi().setConversationId(conversation.id?.toString()))
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (!result.isRequestSuccess()) {
                        toast(result.message ?: "删除失败")
                        return
                    }
                    val index = adapter?.getData()?.indexOfFirst { it.id == conversation.id } ?: -1
                    if (index >= 0) {
                        adapter?.removeItem(index)
                    }
                    ConversationCacheManager.saveConversations(adapter?.getData() ?: emptyList())
                    updateBadge()
                    showListState()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("删除失败，请稍后重试")
                }
            })
    }

    private fun bindUnread(view: TextView?, count: Int) {
        if (count > 0) {
            view?.text = if (count > 99) "99+" else count.toString()
            view?.visibility = View.VISIBLE
        } else {
            view?.visibility = View.GONE
        }
    }

    /**
     * 会话列表：头像、名称（群聊带首个标签）、最后一条消息、时间、未读数与免打扰标记；长按删除
     */
    private inner class ConversationAdapter(context: Context) : AppAdapter<GetConversationsApi.Bean>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppViewHolder(R.layout.home_message_conversation_item) {

            private val avatarView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_conversation_avatar) }
            private val nameView: TextView? by lazy { findViewById<TextView>(R.id.tv_conversation_name) }
            private val tagView: TextView? by lazy { findViewById<TextView>(R.id.tv_conversation_tag) }
            private val messageView: TextView? by lazy { findViewById<TextView>(R.id.tv_conversation_message) }
            private val timeView: TextView? by lazy { findViewById<TextView>(R.id.tv_conversation_time) }
            private val unreadView: TextView? by lazy { findViewById<TextView>(R.id.tv_conversation_unread) }
            private val muteView: ImageView? by lazy { findViewById<ImageView>(R.id.iv_conversation_mute) }

            /** The row bound last, for the long press (positions shift by the list header). */
            private var boundItem: GetConversationsApi.Bean? = null

            init {
                itemView.setOnLongClickListener {
                    boundItem?.let { confirmDelete(it) }
                    true
                }
            }

            override fun onBindView(position: Int) {
                val item = getItem(position)
                boundItem = item
                val isGroup = item.chat_type != 0
                nameView?.text = if (isGroup) item.group_name else item.username
                val tag = if (isGroup) item.firstTag else null
                tagView?.text = tag
                tagView?.visibility = if (tag.isNullOrEmpty()) View.GONE else View.VISIBLE
                messageView?.text = item.last_message ?: ""
                timeView?.text = TimeUtil.getRelativeTime(item.last_message_update_at ?: item.updated_at) ?: ""
                muteView?.visibility = if (item.is_muted == true) View.VISIBLE else View.GONE
                bindUnread(unreadView, item.unread_count ?: 0)
                avatarView?.let {
                    GlideApp.with(context)
                        .load(item.avatar)
                        .placeholder(R.drawable.default_avatar)
                        .error(R.drawable.default_avatar)
                        .circleCrop()
                        .into(it)
                }
            }
        }
    }
}
