/*
 * Shows the public groups in a pull-to-refresh list on the home screen and sends taps to a group
 * screen. On resume the list loads only while the cached list is empty, and a pull always reloads
 * it. Both paths use one request, which replaces the cached list and the adapter data and stops
 * the refresh spinner whether the request succeeds or fails. A tap first needs login and then a
 * passed user-info check.
 */
package com.cybeto.caihonglvxing.ui.fragment.list

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.chat.GetPublicGroupsApi
import com.cybeto.caihonglvxing.http.model.GroupBean
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.UserInfoChecker
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.chat.GroupDetailActivity
import com.cybeto.caihonglvxing.ui.activity.chat.GroupInfoActivity
import com.cybeto.caihonglvxing.ui.adapter.GroupListAdapter
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

/**
 * 群列表
 */
class GroupListFragment : TitleBarFragment<HomeActivity>() ,
    OnRefreshListener,
    BaseAdapter.OnItemClickListener{

    companion object {
        fun newInstance(): GroupListFragment {
            return GroupListFragment()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_group_list
    }

    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_group_refresh)
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_group_list)
    private var adapter:GroupListAdapter? = null

    /**
     * Last loaded groups; onItemClick maps tap positions through this list, so it must stay in the
     * same order as the adapter data.
     */
    private var groupList:List<GroupBean> = emptyList()

    override fun initView() {
        refreshLayout?.setOnRefreshListener(this)
        adapter = GroupListAdapter(requireContext()).apply {
            setOnItemClickListener(this@GroupListFragment)
        }
        recyclerView?.adapter = adapter
    }

    override fun initData() {

    }

    override fun onResume() {
        super.onResume()
        // If the server returned no groups, the list stays empty, so every resume sends the
        // request again.
        if (groupList.isEmpty()) {
            // 加载公共群列表数据
            getPublicGroups()
        }
    }

    /**
     * 获取公共群列表数据
     */
    private fun getPublicGroups() {
        EasyHttp.get(this)
            .api(GetPublicGroupsApi())
            .request(object : HttpCallbackProxy<HttpData<List<GroupBean>>>(this) {
                override fun onHttpSuccess(result: HttpData<List<GroupBean>>) {
                    // When the server reports failure, the previous list and adapter rows stay as
                    // they were.
                    if (result.isRequestSuccess) {
                        // Null data counts as an empty result and clears the adapter.
                        groupList = result.getData() ?: emptyList()
                        adapter?.setData(groupList.toMutableList())
                    }
                    // This runs even when the server reports failure, so the pull spinner always
                    // stops.
                    refreshLayout?.finishRefresh()
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    refreshLayout?.finishRefresh()
                }
            })
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        // A logged-out tap only opens login and is then dropped, so the user must tap again.
        if (!UserCacheManager.userIsLogin) {
            LoginActivity.start(requireContext())
            return
        }
        // A position outside groupList does nothing.
        val group = groupList.getOrNull(position) ?: return
        UserInfoChecker.checkUserInfoBeforeAction(
            requireContext(),
            onCheckPass = {
                if (group.is_joined == true) {
                    GroupDetailActivity.start(
                        requireContext(),
                        group.id,
                        group.conversation_id
                    )
                } else {
                    GroupInfoActivity.start(requireContext(),group.id)
                }
            }
        )
    }

    override fun onRefresh(refreshLayout: RefreshLayout) {
        getPublicGroups()
    }
}
