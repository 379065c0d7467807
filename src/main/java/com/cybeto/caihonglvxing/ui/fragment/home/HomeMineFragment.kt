package com.cybeto.caihonglvxing.ui.fragment.home

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.activity.GetMyActivityInfoApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.AboutActivity
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.SettingActivity
import com.cybeto.caihonglvxing.ui.activity.account.AuthDetailActivity
import com.cybeto.caihonglvxing.ui.activity.account.BindPhoneActivity
import com.cybeto.caihonglvxing.ui.activity.account.CreditRecordActivity
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.account.PersonalDataActivity
import com.cybeto.caihonglvxing.ui.activity.account.PointsDetailActivity
import com.cybeto.caihonglvxing.ui.activity.account.ReportRecordActivity
import com.cybeto.caihonglvxing.ui.activity.act.MyAttendedActActivity
import com.cybeto.caihonglvxing.ui.activity.act.MyPostAcActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ShareUserListener
import com.cybeto.caihonglvxing.ui.activity.post.MyPostActivity
import com.cybeto.caihonglvxing.ui.activity.user.MyBlockActivity
import com.cybeto.caihonglvxing.ui.activity.user.MyCommentActivity
import com.cybeto.caihonglvxing.ui.activity.user.MyFavoriteActivity
import com.cybeto.caihonglvxing.ui.activity.user.MyLikeActivity
import com.cybeto.caihonglvxing.ui.activity.user.UserRelationActivity
import com.cybeto.caihonglvxing.ui.activity.user.VisitHistoryActivity
import com.cybeto.caihonglvxing.ui.activity.user.VisitRecordActivity
import com.cybeto.caihonglvxing.ui.adapter.MineAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.ShareDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy
import com.umeng.socialize.media.UMWeb

/**
 * 首页第四个 Tab「我的」：头部是头像、昵称、关注 / 粉丝 / 互关、积分、信誉分与我的活动，下面是 MineAdapter 的功能列表
 */
class HomeMineFragment : TitleBarFragment<HomeActivity>(), MineAdapter.OnMineListener {

    companion object {

        /** UserRelationActivity types. */
        private const val RELATION_FOLLOWERS = 1
        private const val RELATION_FOLLOWING = 2
        private const val RELATION_MUTUAL = 3

        fun newInstance(): HomeMineFragment {
            return HomeMineFragment()
        }
    }

    private val headerView: View? by lazyFindViewById(R.id.ll_home_mine_header)
    private val avatarView: ImageView? by lazyFindViewById(R.id.iv_home_mine_avatar)
    private val nameView: TextView? by lazyFindViewById(R.id.tv_home_mine_name)
    private val verifiedView: ImageView? by lazyFindViewById(R.id.iv_home_mine_verified)
    private val introView: TextView? by lazyFindViewById(R.id.tv_home_mine_intro)
    private val followingCountView: TextView? by lazyFindViewById(R.id.tv_home_mine_following_count)
    private val fansCountView: TextView? by lazyFindViewById(R.id.tv_home_mine_fans_count)
    private val mutualCountView: TextView? by lazyFindViewById(R.id.tv_home_mine_mutual_count)
    private val pointsView: TextView? by lazyFindViewById(R.id.tv_home_mine_points)
    private val creditView: TextView? by lazyFindViewById(R.id.tv_home_mine_credit)
    private val publishedCountView: TextView? by lazyFindViewById(R.id.tv_home_mine_published_count)
    private val participatedCountView: TextView? by lazyFindViewById(R.id.tv_home_mine_participated_count)
    private val followingView: View? by lazyFindViewById(R.id.ll_home_mine_following)
    private val fansView: View? by lazyFindViewById(R.id.ll_home_mine_fans)
    private val mutualView: View? by lazyFindViewById(R.id.ll_home_mine_mutual)
    private val pointsItemView: View? by lazyFindViewById(R.id.ll_home_mine_points)
    private val creditItemView: View? by lazyFindViewById(R.id.ll_home_mine_credit)
    private val publishedView: View? by lazyFindViewById(R.id.ll_home_mine_published)
    private val participatedView: View? by lazyFindViewById(R.id.ll_home_mine_participated)
    private val recyclerView: RecyclerView? by lazyFindViewById(R.id.rv_home_mine_list)

    private var adapter: MineAdapter? = null

    override fun getLayoutId(): Int {
        return R.layout.fragment_home_mine
    }

    override fun initView() {
        adapter = MineAdapter(requireContext()).apply {
            setListener(this@HomeMineFragment)
        }
        recyclerView?.layoutManager = LinearLayoutManager(requireContext())
        recyclerView?.adapter = adapter

        headerView?.setOnClickListener { openScreen(PersonalDataActivity::class.java) }
        followingView?.setOnClickListener { openRelation(RELATION_FOLLOWING) }
        fansView?.setOnClickListener { openRelation(RELATION_FOLLOWERS) }
        mutualView?.setOnClickListener { openRelation(RELATION_MUTUAL) }
        pointsItemView?.setOnClickListener { openScreen(PointsDetailActivity::class.java) }
        creditItemView?.setOnClickListener { openScreen(CreditRecordActivity::class.java) }
        publishedView?.setOnClickListener { openScreen(MyPostAcActivity::class.java) }
        participatedView?.setOnClickListener { openScreen(MyAttendedActActivity::class.java) }
    }

    override fun initData() {
    }

    /**
     * The profile is read again on every return, since the screens opened from here change it.
     */
    override fun onResume() {
        super.onResume()
        showCachedUser()
        if (UserCacheManager.getUserIsLogin()) {
            loadUserInfo()
            loadActivityInfo()
        }
    }

    /**
     * What the local cache knows shows at once; a guest sees the login prompt and no counts.
     */
    private fun showCachedUser() {
        val isLogin = UserCacheManager.getUserIsLogin()
        nameView?.text = if (isLogin) UserCacheManager.getUserName() else getString(R.string.home_mine_login_hint)
        introView?.text = if (isLogin) UserCacheManager.getUserIntro() else ""
        verifiedView?.visibility = View.GONE
        loadAvatar(if (isLogin) UserCacheManager.getUserAvatar() else null)
        if (!isLogin) {
            adapter?.setUserInfo(null)
            listOf(followingCountView, fansCountView, mutualCountView, pointsView, creditView,
                publishedCountView, participatedCountView).forEach { it?.text = "-" }
        }
    }

    private fun loadUserInfo() {
        EasyHttp.get(this)
            .api(GetBaseUserInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean>) {
                    val user = result.getData()
                    if (!result.isRequestSuccess() || user == null) return
                    adapter?.setUserInfo(user)
                    nameView?.text = user.username
                    introView?.text = user.intro
                    verifiedView?.visibility = if (user.is_verified) View.VISIBLE else View.GONE
                    loadAvatar(user.avatar)
                    followingCountView?.text = user.following_count.toString()
                    fansCountView?.text = user.fans_count.toString()
                    mutualCountView?.text = user.mutual_count.toString()
                    pointsView?.text = user.points.toString()
                    creditView?.text = user.credit_score.toString()
                }
            })
    }

    private fun loadActivityInfo() {
        EasyHttp.get(this)
            .api(GetMyActivityInfoApi())
            .request(object : HttpCallbackProxy<HttpData<GetMyActivityInfoApi.Bean>>(this) {
                override fun onHttpSuccess(result: HttpData<GetMyActivityInfoApi.Bean>) {
                    val info = result.getData()
                    if (!result.isRequestSuccess() || info == null) return
                    publishedCountView?.text = info.published_count.toString()
                    participatedCountView?.text = info.participated_count.toString()
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The profile request reports a failure; the counts stay as they were.
                }
            })
    }

    private fun loadAvatar(url: String?) {
        val view = avatarView ?: return
        GlideApp.with(this)
            .load(url)
            .placeholder(R.drawable.default_avatar)
            .error(R.drawable.default_avatar)
            .circleCrop()
            .into(view)
    }

    /**
     * Opens a screen of my own data; a guest goes to login instead.
     */
    private fun openScreen(clazz: Class<out Activity>, needLogin: Boolean = true) {
        if (needLogin && !UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(requireContext())
            return
        }
        startActivity(Intent(requireContext(), clazz))
    }

    private fun openRelation(type: Int) {
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(requireContext())
            return
        }
        UserRelationActivity.start(requireContext(), type)
    }

    override fun onVisitorClick() = openScreen(VisitRecordActivity::class.java)

    override fun onViewHistoryClick() = openScreen(VisitHistoryActivity::class.java)

    override fun onBlacklistClick() = openScreen(MyBlockActivity::class.java)

    override fun onCompleteInfoClick() = openScreen(PersonalDataActivity::class.java)

    override fun onBindPhoneClick() = openScreen(BindPhoneActivity::class.java)

    override fun onCustomerServiceClick() {
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(requireContext())
            return
        }
        ChatActivity.start(requireContext(), null, "2", "客服")
    }

    /**
     * 分享 App 的下载页
     */
    override fun onShareClick() {
        val activity = getAttachActivity() ?: return
        val link = UMWeb(getString(R.string.home_mine_share_link))
        link.setTitle(getString(R.string.app_name))
        link.setDescription(getString(R.string.home_mine_share_description))
        ShareDialog.Builder(activity)
            .setShareLink(link)
            .setListener(ShareUserListener())
            .show()
    }

    override fun onReportClick() {
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(requireContext())
            return
        }
        ReportRecordActivity.start(requireContext())
    }

    override fun onSettingClick() = openScreen(SettingActivity::class.java, needLogin = false)

    override fun onAboutClick() = openScreen(AboutActivity::class.java, needLogin = false)

    override fun onAuthDetailClick() = openScreen(AuthDetailActivity::class.java)

    override fun onMyPostClick() = openScreen(MyPostActivity::class.java)

    override fun onMyLikeClick() = openScreen(MyLikeActivity::class.java)

    override fun onMyCollectionClick() = openScreen(MyFavoriteActivity::class.java)

    override fun onMyCommentClick() = openScreen(MyCommentActivity::class.java)
}
