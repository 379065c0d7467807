/*
 * Lists a group's members in a five-column grid and reloads them on pull-to-refresh. Loading on
 * open and refreshing both call getMembers, whose GetMembersCallback fills the adapter and ends
 * the refresh. Tapping a member opens that user's profile.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import androidx.recyclerview.widget.GridLayoutManager
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.chat.GetGroupMembersApi
import com.cybeto.caihonglvxing.ui.adapter.GroupMemberAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshListener

class GroupMemberActivity : AppActivity(), OnRefreshListener {

    /**
     * Public so that GetMembersCallback can end the refresh.
     */
    val refreshLayout by lazyFindViewById<SmartRefreshLayout>(R.id.rl_group_member_refresh)
    private val recyclerView by lazyFindViewById<WrapRecyclerView>(R.id.rv_group_member_list)

    private var groupId: String? = null
    /**
     * Created in initView and filled by GetMembersCallback.
     */
    var adapter: GroupMemberAdapter? = null

    override fun getLayoutId() = R.layout.activity_group_member

    override fun initView() {
        setTitle("群成员")
        groupId = getString(INTENT_KEY_GROUP_ID)
        refreshLayout?.setOnRefreshListener(this)
        recyclerView?.setLayoutManager(GridLayoutManager(this, 5))
        adapter = GroupMemberAdapter(this)
        adapter?.setOnItemClickListener { _, _, position ->
            val data = adapter?.getData()
            // Ignores clicks whose position lies beyond the current data.
            if (data != null && position < data.size) {
                val member = data[position]
                // 没有用户或 role 为 -1 的项不跳转
                if (member.user_id != null && member.role != -1) {
                    // 跳转到个人主页
                    OtherProfileActivity.start(this@GroupMemberActivity, member.user_id.toString())
                }
            }
        }
        recyclerView?.setAdapter(adapter)
    }

    override fun initData() {
        getMembers()
    }

    private fun getMembers() {
        val api = GetGroupMembersApi()
        api.setGroupId(groupId)
        // Only page 1 with up to 100 members is requested, so a refresh reloads the same first 100
        // members.
        api.setPage(1)
        api.setPageSize(100)
        EasyHttp.get(this)
            .api(api)
            .request(GetMembersCallback(this))
    }

    /**
     * A pull-to-refresh repeats the full request, and the callback replaces the whole list.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        getMembers()
    }

    companion object {
        private const val INTENT_KEY_GROUP_ID = "group_id"

        fun start(context: Context, groupId: String?) {
            val intent = Intent(context, GroupMemberActivity::class.java)
            intent.putExtra(INTENT_KEY_GROUP_ID, groupId)
            context.startActivity(intent)
        }
    }
}
