/*
 * Shows another user's profile page, identified by a user id passed in the launching Intent.
 * initData starts four requests: user info, album, the first page of posts, and a visit record
 * when the viewer is logged in and not viewing their own page. Each request hands this activity to
 * a callback class, and the members marked internal (userBean, page, postAdapter, updateUserInfo,
 * updateFollowStatus and others) are the ones code elsewhere in the module can reach.
 * updateUserInfo sets view visibility, with block state checked first and the follow relation
 * after it. Pull-to-refresh reloads info, album and posts, while load-more only advances the post
 * page. Clicks go through onClick and a menu dialog to follow, block, share, report, chat and
 * preview actions.
 */
package com.cybeto.caihonglvxing.ui.activity.chat

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.google.android.flexbox.FlexboxLayout
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.gyf.immersionbar.ImmersionBar
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.dynamic.GetDynamicListApi
import com.cybeto.caihonglvxing.http.api.dynamic.LikePostApi
import com.cybeto.caihonglvxing.http.api.relation.BlockUserApi
import com.cybeto.caihonglvxing.http.api.relation.FollowUserApi
import com.cybeto.caihonglvxing.http.api.relation.UnblockUserApi
import com.cybeto.caihonglvxing.http.api.relation.UnfollowUserApi
import com.cybeto.caihonglvxing.http.api.user.CreateVisitApi
import com.cybeto.caihonglvxing.http.api.user.GetAlbumListApi
import com.cybeto.caihonglvxing.http.api.user.GetUserApi
import com.cybeto.caihonglvxing.http.api.user.GetUserPostsByUserIdApi
import com.cybeto.caihonglvxing.http.glide.GlideApp
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.UserInfoChecker
import com.cybeto.caihonglvxing.other.AppUtils
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.cybeto.caihonglvxing.ui.activity.account.PersonalDataActivity
import com.cybeto.caihonglvxing.ui.activity.common.ReportActivity
import com.cybeto.caihonglvxing.ui.activity.merchant.MerchantDetailActivity
import com.cybeto.caihonglvxing.ui.activity.post.PostDetailActivity
import com.cybeto.caihonglvxing.ui.adapter.DynamicWaterfallAdapter
import com.cybeto.caihonglvxing.ui.dialog.common.ShareDialog
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.startActivity
import com.hjq.http.EasyHttp
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import com.umeng.socialize.media.UMImage
import com.umeng.socialize.media.UMWeb
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerImageAdapter

/**
 * 别人主页
 */
class OtherProfileActivity : AppActivity(), StatusAction,
    OnRefreshLoadMoreListener,
    BaseAdapter.OnItemClickListener,
    DynamicWaterfallAdapter.OnLikeClickListener {

    companion object {
        /**
         * Intent extra key. start writes the target id under it, and initView reads it back with
         * the same key.
         */
        private const val TO_USER_ID = "to_user_id"

        /**
         * Only the user id is passed. Everything else on the page is fetched from the network by
         * initData.
         */
        fun start(context: Context, userId: String) {
            val intent = Intent(context, OtherProfileActivity::class.java)
            intent.putExtra(TO_USER_ID, userId)
            context.startActivity(intent)
        }
    }

    /**
     * Every view below is looked up lazily on first access and is nullable. A view missing from
     * the layout therefore turns each ?. call on it into a no-op instead of a crash.
     */
    private val appBarLayout: AppBarLayout? by lazy { findViewById(R.id.app_bar) }
    private val collapsingToolbar: CollapsingToolbarLayout? by lazy { findViewById(R.id.ctl_other_profile) }

    internal val refreshLayout: SmartRefreshLayout? by lazy { findViewById(R.id.srl_other_profile) }

    internal val ivBg: ImageView? by lazy { findViewById(R.id.iv_other_bg) }
    /**
     * The banner's items have the album list's Bean type, so it is meant to display album entries.
     */
    internal val banner: Banner<GetAlbumListApi.Bean, BannerImageAdapter<GetAlbumListApi.Bean>>? by lazy { findViewById(R.id.banner_other_profile) }
    private val btnBack: ImageButton? by lazy { findViewById(R.id.btn_back) }
    private val btnMore: ImageButton? by lazy { findViewById(R.id.btn_more) }

    private val ivAvatar: ImageView? by lazy { findViewById(R.id.iv_other_avatar) }
    private val tvName: TextView? by lazy { findViewById(R.id.tv_other_name) }
    private val ivVerified: ImageView? by lazy { findViewById(R.id.iv_other_verified) }
    private val btnFollow: TextView? by lazy { findViewById(R.id.btn_other_follow) }
    private val btnEdit: TextView? by lazy { findViewById(R.id.btn_other_edit) }
    private val btnChat: android.widget.ImageView? by lazy { findViewById(R.id.btn_chat) }

    private val tvFans: TextView? by lazy { findViewById(R.id.tv_other_fans) }
    private val tvFollowing: TextView? by lazy { findViewById(R.id.tv_other_following) }
    private val tvPostsCount: TextView? by lazy { findViewById(R.id.tv_other_posts_count) }

    private val tvInfo: TextView? by lazy { findViewById(R.id.tv_other_info) }
    private val tvLocation: TextView? by lazy { findViewById(R.id.tv_other_location) }
    private val tvDistance: TextView? by lazy { findViewById(R.id.tv_other_distance) }
    private val tvIpLocation: TextView? by lazy { findViewById(R.id.tv_other_ip_location) }
    private val tvIntro: TextView? by lazy { findViewById(R.id.tv_other_intro) }
    private val flTags: FlexboxLayout? by lazy { findViewById(R.id.fl_other_tags) }
    private val tvBlockHint: TextView? by lazy { findViewById(R.id.tv_block_hint) }
    private val vContentDivider: View? by lazy { findViewById(R.id.v_content_divider) }
    private val llProfileInfo: View? by lazy { findViewById(R.id.ll_profile_info) }
    private val llPostList: View? by lazy { findViewById(R.id.ll_post_list) }
    private val scrollView: androidx.core.widget.NestedScrollView? by lazy { findViewById(R.id.nsv_other_profile) }

    // 群聊和商户视图
    private val llMerchantAndGroup: View? by lazy { findViewById(R.id.ll_merchant_and_group) }
    private val llGroupView: View? by lazy { findViewById(R.id.ll_group_view) }
    private val llMerchantView: View? by lazy { findViewById(R.id.ll_merchant_view) }
    private val tvGroupName: TextView? by lazy { findViewById(R.id.tv_group_name) }
    private val tvMerchantName: TextView? by lazy { findViewById(R.id.tv_merchant_name) }
    private val groupIcon: ImageView? by lazy { findViewById(R.id.group_icon) }
    private val merchantIcon: ImageView? by lazy { findViewById(R.id.merchant_icon) }

    private val tvPostTitle: TextView? by lazy { findViewById(R.id.tv_other_post_title) }
    internal val rvPosts: androidx.recyclerview.widget.RecyclerView? by lazy { findViewById(R.id.rv_other_post_list) }
    internal val layoutEmptyPosts: View? by lazy { findViewById(R.id.layout_empty_posts) }
    private val layoutUserDeleted: View? by lazy { findViewById(R.id.layout_user_deleted) }
    /**
     * The staggered-grid post adapter, built with this activity as context. Its listeners are
     * attached in initView.
     */
    internal val postAdapter: DynamicWaterfallAdapter by lazy { DynamicWaterfallAdapter(this) }

    /**
     * Stays null until the user-info result is stored. blockUser, unblockUser and shareUser do
     * nothing while it is null, reportUser and the group/merchant clicks show a toast instead, and
     * the follow button takes the follow path.
     */
    internal var userBean: GetUserApi.Bean? = null
    /**
     * Filled from the Intent in initView. It stays empty if the extra is absent, and initData then
     * closes the page.
     */
    internal var userId = ""
    /**
     * Number of the post page requested most recently. loadPostList and its callback share it.
     */
    internal var page = 1


    override fun getLayoutId() = R.layout.activity_other_profile

    /**
     * Runs before initData, which relies on userId having been read here first. The two-column
     * vertical staggered grid gives the waterfall layout for posts.
     */
    override fun initView() {
        ImmersionBar.setTitleBar(this, findViewById(R.id.tb_other_profile))
        userId = getString(TO_USER_ID) ?: ""
        rvPosts?.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)

        postAdapter.setOnAvatarClickListener(object : DynamicWaterfallAdapter.OnAvatarClickListener {
            override fun onAvatarClick(userId: String) {
                // A tap on an avatar in the list opens another profile page only when it belongs
                // to a different user. Tapping the current user's own avatar would otherwise stack
                // an identical page.
                if (userId != this@OtherProfileActivity.userId) {
                    start(this@OtherProfileActivity, userId)
                }
            }
        })
        postAdapter.setOnLikeClickListener(this)
        postAdapter.setOnItemClickListener(this)
        rvPosts?.adapter = postAdapter
        refreshLayout?.setOnRefreshLoadMoreListener(this)
        // Routes all of these views to onClick below. A view that resolved to null is passed along
        // as null.
        setOnClickListener(
            btnBack, btnMore, btnFollow, btnEdit, btnChat, ivAvatar, tvPostsCount, llGroupView, llMerchantView
        )
    }

    /**
     * Returning early on an empty id keeps every request below from being sent with an empty user
     * id. The four loads are independent and can complete in any order.
     */
    override fun initData() {
        if (userId.isEmpty()) {
            toast("用户ID为空")
            finish()
            return
        }
        loadUserInfo()
        loadAlbum()
        loadPostList(false)
        recordVisit()
    }

    /**
     * Scrolls the NestedScrollView to the post list when the post count is tapped.
     */
    private fun scrollToPosts() {
        // 找到动态列表的容器并获取它的top位置
        val targetView = llPostList ?: return
        val nsv = scrollView ?: return

        // 使用post确保布局完成后再滚动
        nsv.post {
            // top is the container's offset inside its parent, read once layout has finished. It
            // is used directly as the scroll y.
            val targetTop = targetView.top
            nsv.smoothScrollTo(0, targetTop)
        }
    }


    /**
     * Also called from onRefresh, so a pull-to-refresh repeats the whole visibility logic in
     * updateUserInfo.
     */
    internal fun loadUserInfo() {
        EasyHttp.get(this)
            .api(GetUserApi().setUserId(userId))
            .request(LoadUserInfoCallback(this))
    }

    // 显示用户已注销的状态
    internal fun showUserDeletedState() {
        // 隐藏动态列表
        tvPostTitle?.visibility = View.GONE
        rvPosts?.visibility = View.GONE
        layoutEmptyPosts?.visibility = View.GONE

        // 显示用户已注销提示
        layoutUserDeleted?.visibility = View.VISIBLE

        // 隐藏关注和发消息按钮
        btnFollow?.visibility = View.GONE
        btnChat?.visibility = View.GONE
        // 隐藏更多菜单按钮
        btnMore?.visibility = View.GONE
    }

    internal fun updateUserInfo(data: GetUserApi.Bean?) {
        if (data == null) return

        // 检查是否主动拉黑或被拉黑
        val isBlocked = data.is_blocked  // 对方是否拉黑我
        val isBlock = data.is_block      // 我是否拉黑对方

        tvName?.text = data.username

        // 处理头像加载为圆角
        ivAvatar?.let { avatarView ->
            val avatarCornerRadius = AppUtils.dp2px(context, 8f)
            GlideApp.with(this)
                .load(data.avatar)
                .placeholder(R.drawable.default_avatar)
                .transform(MultiTransformation(CenterCrop(), RoundedCorners(avatarCornerRadius)))
                .into(avatarView)
        }

        ivVerified?.visibility = if (data.is_verified) View.VISIBLE else View.GONE

        // 优先级1：如果对方拉黑了我
        if (isBlocked) {
            // Avatar and name stay visible in both block branches, so the page still shows who the
            // user is.
            ivAvatar?.visibility = View.VISIBLE
            tvName?.visibility = View.VISIBLE
            tvBlockHint?.visibility = View.VISIBLE
            tvBlockHint?.text = "对方已将我拉黑"

            // 隐藏所有其他内容
            btnFollow?.visibility = View.GONE
            btnEdit?.visibility = View.GONE
            btnChat?.visibility = View.GONE
            btnMore?.visibility = View.GONE
            tvFans?.visibility = View.GONE
            tvFollowing?.visibility = View.GONE
            tvPostsCount?.visibility = View.GONE
            tvInfo?.visibility = View.GONE
            tvLocation?.visibility = View.GONE
            tvDistance?.visibility = View.GONE
            tvIpLocation?.visibility = View.GONE
            tvIntro?.visibility = View.GONE
            flTags?.visibility = View.GONE
            vContentDivider?.visibility = View.GONE
            banner?.visibility = View.GONE
            llProfileInfo?.visibility = View.GONE
            llPostList?.visibility = View.GONE
            return
        }

        // 优先级2：如果对方被我拉黑了
        if (isBlock) {
            ivAvatar?.visibility = View.VISIBLE
            tvName?.visibility = View.VISIBLE
            tvBlockHint?.visibility = View.VISIBLE
            tvBlockHint?.text = "已将对方拉黑"

            // 保留更多菜单按钮用于取消拉黑
            btnMore?.visibility = View.VISIBLE

            // 隐藏其他内容
            btnFollow?.visibility = View.GONE
            btnEdit?.visibility = View.GONE
            btnChat?.visibility = View.GONE
            tvFans?.visibility = View.GONE
            tvFollowing?.visibility = View.GONE
            tvPostsCount?.visibility = View.GONE
            tvInfo?.visibility = View.GONE
            tvLocation?.visibility = View.GONE
            tvDistance?.visibility = View.GONE
            tvIpLocation?.visibility = View.GONE
            tvIntro?.visibility = View.GONE
            flTags?.visibility = View.GONE
            vContentDivider?.visibility = View.GONE
            llProfileInfo?.visibility = View.GONE
            llPostList?.visibility = View.GONE
            banner?.visibility = View.GONE

            return
        }

        // 隐藏拉黑提示
        tvBlockHint?.visibility = View.GONE

        vContentDivider?.visibility = View.VISIBLE
        banner?.visibility = View.VISIBLE
        // Only the normal path touches refreshLayout. Neither block branch changes it.
        refreshLayout?.visibility = View.VISIBLE
        llProfileInfo?.visibility = View.VISIBLE
        llPostList?.visibility = View.VISIBLE
        btnMore?.visibility = View.VISIBLE

        // 根据关注关系更新按钮UI，而不是简单判断is_following
        updateFollowStatus(data.is_following, data.is_mutual)
        // isSelf compares the cached login id with the profile's id. It decides edit versus
        // follow/chat.
        val isSelf = UserCacheManager.getUserId() == data.id
        btnEdit?.visibility = if (isSelf) View.VISIBLE else View.GONE
        // Follow is hidden when viewing yourself or when logged out. Chat stays visible when
        // logged out, and onClick sends that case to login.
        btnFollow?.visibility = if (isSelf || !UserCacheManager.getUserIsLogin()) View.GONE else View.VISIBLE
        btnChat?.visibility = if (isSelf) View.GONE else View.VISIBLE

        tvFans?.text = getString(R.string.profile_fans_count, data.fans_count)
        tvFollowing?.text = getString(R.string.profile_following_count, data.following_count)
        tvPostsCount?.text = getString(R.string.profile_posts_count, data.posts_count)

        // 显示统计数据
        tvFans?.visibility = View.VISIBLE
        tvFollowing?.visibility = View.VISIBLE
        tvPostsCount?.visibility = View.VISIBLE

        // 显示基本信息
        val age = data.getAge()
        // Fills the basic-info format string with age, height and weight in that order.
        val basicInfo = getString(R.string.profile_info_basic, age, data.height, data.weight)
        tvInfo?.text = basicInfo
        tvInfo?.visibility = View.VISIBLE

        // 显示地理位置信息
        val locationParts = data.getLocationStr()
        tvLocation?.text = locationParts
        tvLocation?.visibility = View.VISIBLE

        val distance = data.getDistanceStr()
        // The distance label and its prefix appear only when getDistanceStr returns a non-empty
        // string. Otherwise the view is hidden.
        tvDistance?.text = if (distance.isNotEmpty()) "距离 $distance" else ""
        tvDistance?.visibility = if (distance.isNotEmpty()) View.VISIBLE else View.GONE

        val ipLocation = data.getFormattedIpLocation()
        tvIpLocation?.text = if (ipLocation.isNotEmpty()) "IP属地: $ipLocation" else ""
        tvIpLocation?.visibility = if (ipLocation.isNotEmpty()) View.VISIBLE else View.GONE
        // A null or empty intro falls back to the fixed placeholder sentence.
        tvIntro?.text = data.intro?.takeIf { it.isNotEmpty() } ?: "这个人很懒，什么都没写~"
        tvIntro?.visibility = View.VISIBLE

        // 显示标签和关系状态（根据真实数据动态生成）
        updateUserTags(data)
        flTags?.visibility = View.VISIBLE

        // 显示群聊和商户视图
        updateMerchantAndGroupView(data)
    }

    /**
     * isMutual takes precedence for the label. For example, isFollowing=false with isMutual=true
     * still shows the followed style with the mutual label. Both branches set alpha to 1.0, which
     * resets any alpha set elsewhere.
     */
    internal fun updateFollowStatus(isFollowing: Boolean, isMutual: Boolean) {
        val opaqueAlpha = 1.0f
        if (isFollowing || isMutual) {
            val text = if (isMutual) {
                "互相关注"
            } else {
                "已关注"
            }
            btnFollow?.text = text
            btnFollow?.setBackgroundResource(R.drawable.bg_followed_btn)
            btnFollow?.setTextColor(resources.getColor(R.color.common_green_color, null))
            btnFollow?.alpha = opaqueAlpha
        } else {
            btnFollow?.text = "+ 关注"
            btnFollow?.setBackgroundResource(R.drawable.bg_follow_btn)
            btnFollow?.setTextColor(resources.getColor(android.R.color.white, null))
            btnFollow?.alpha = opaqueAlpha
        }
    }

    /**
     * Fetches the album list. The result goes to LoadAlbumCallback, which receives this activity.
     */
    private fun loadAlbum() {
        EasyHttp.get(this)
            .api(GetAlbumListApi().setUserId(userId))
            .request(LoadAlbumCallback(this))
    }

    /**
     * 更新CollapsingToolbarLayout的高度
     * @param heightDp 高度（dp单位）
     */
    internal fun updateCollapsingToolbarHeight(heightDp: Int) {
        // dp is converted with the screen density. For example, 250dp at density 3.0 gives 750px.
        // requestLayout makes the new height take effect.
        val density = resources.displayMetrics.density
        val heightPx = (heightDp * density).toInt()

        collapsingToolbar?.layoutParams?.height = heightPx
        collapsingToolbar?.requestLayout()
    }

    /**
     * Load-more increments page before the request is built and steps it back on failure, and a
     * successful refresh resets it to 1. For example, a refresh followed by two load-mores requests
     * pages 1, 2 and 3.
     */
    private fun loadPostList(isLoadMore: Boolean) {
        val api = GetUserPostsByUserIdApi().apply {
            setUserId(userId)
            if (isLoadMore) {
                // page is advanced before setPage is called, so the request carries the new value.
                // For example, page 2 becomes 3 and page 3 is sent.
                page++
            }
            // A refresh always requests page 1 and leaves page itself unchanged here. The callback
            // learns which mode it is through isLoadMore.
            setPage(if (isLoadMore) page else 1)
        }
        EasyHttp.get(this)
            .api(api.build())
            .request(LoadPostListCallback(this, isLoadMore))
    }

    /**
     * Logged-out viewers and viewers of their own profile send no visit record.
     */
    private fun recordVisit() {
        if (!UserCacheManager.getUserIsLogin()) return
        // 不能访问自己
        if (UserCacheManager.getUserId() == userId) return
        EasyHttp.post(this)
            .api(CreateVisitApi().setUserId(userId).build())
            .request(RecordVisitCallback(this))
    }

    /**
     * [OnRefreshLoadMoreListener]
     */
    override fun onRefresh(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        // 下拉刷新时重新加载用户信息、相册和动态
        loadUserInfo()
        loadAlbum()
        loadPostList(false)
    }

    /**
     * Only the post list pages. User info and the album stay as they are.
     */
    override fun onLoadMore(refreshLayout: com.scwang.smart.refresh.layout.api.RefreshLayout) {
        loadPostList(true)
    }

    /**
     * [BaseAdapter.OnItemClickListener]
     */
    private fun onPostItemClick(position: Int) {
        val post = postAdapter.getItem(position) ?: return
        try {
            post.id.toIntOrNull()?.let { postId ->
                PostDetailActivity.start(this, postId)
            }
        } catch (e: Exception) {
            // 跳过数据错误
        }
    }

    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        onPostItemClick(position)
    }

    /**
     * [DynamicWaterfallAdapter.OnLikeClickListener]
     */
    override fun onLikeClick(item: GetDynamicListApi.Bean, position: Int) {
        if (!UserCacheManager.getUserIsLogin()) {
            LoginActivity.start(this)
            return
        }
        val isLike = !item.is_liked
        likePost(item, position, isLike)
    }

    /**
     * The same LikePostApi request is sent for both like and unlike. isLike, the item, its
     * position and the parsed id are handed to the callback. A non-numeric post id sends nothing.
     */
    private fun likePost(item: GetDynamicListApi.Bean, position: Int, isLike: Boolean) {
        item.id.toIntOrNull()?.let { postId ->
            EasyHttp.post(this)
                .api(LikePostApi().setPostId(postId).build())
                .request(LikePostCallback(this, isLike, item, position, postId))
        }
    }

    /**
     * Removes existing tags first, so each refresh rebuilds the list instead of appending
     * duplicates. The order is role, then relation status, then every intention. Empty role and
     * relation strings are skipped, while intentions are added unchanged.
     */
    private fun updateUserTags(data: GetUserApi.Bean) {
        flTags?.removeAllViews()
        val tagTexts = mutableListOf<String>()

        val roleText = data.getRoleStr()
        if (roleText.isNotEmpty()) {
            tagTexts.add(roleText)
        }

        val relationStatusText = data.getRelationStatusStr()
        if (relationStatusText.isNotEmpty()) {
            tagTexts.add(relationStatusText)
        }

        // 添加意向标签
        data.getIntentionList().forEach { intention ->
            tagTexts.add(intention)
        }

        tagTexts.forEach { text ->
            val tagView = layoutInflater.inflate(R.layout.item_user_tag, flTags, false) as TextView
            tagView.text = text
            flTags?.addView(tagView)
        }
    }

    private fun updateMerchantAndGroupView(data: GetUserApi.Bean) {
        // A null has_group counts as false.
        val hasGroup = data.has_group ?: false
        val isMerchant = data.is_merchant

        // The container shows when at least one flag is true. Each row inside also needs its own
        // non-empty name. For example, has_group=true with an empty group_name and
        // is_merchant=false leaves the container visible with both rows hidden.
        if (!hasGroup && !isMerchant) {
            // 都不存在，隐藏整个容器
            llMerchantAndGroup?.visibility = View.GONE
        } else {
            // 存在至少一项，显示容器
            llMerchantAndGroup?.visibility = View.VISIBLE

            // 显示或隐藏群聊视图
            val groupName = data.group_name
            if (hasGroup && !groupName.isNullOrEmpty()) {
                llGroupView?.visibility = View.VISIBLE
                tvGroupName?.text = groupName
            } else {
                llGroupView?.visibility = View.GONE
            }

            // 显示或隐藏商户视图
            val merchantName = data.merchant_name
            if (isMerchant && !merchantName.isNullOrEmpty()) {
                llMerchantView?.visibility = View.VISIBLE
                tvMerchantName?.text = merchantName
            } else {
                llMerchantView?.visibility = View.GONE
            }

            // 只有群聊时隐藏商户视图，没有群聊时隐藏群聊视图
            if (hasGroup && !isMerchant) {
                llMerchantView?.visibility = View.GONE
            } else if (!hasGroup) {
                llGroupView?.visibility = View.GONE
            }
        }
    }


    /**
     * Sends a broadcast with action FollowUserNotification, carrying the target id and the
     * caller's type code. Any exception from sending is swallowed, so the calling flow continues.
     */
    internal fun sendFollowNotification(userId: String, type: Int) {
        val intent = Intent("FollowUserNotification").apply {
            putExtra("user_id", userId)
            putExtra("type", type)
        }
        try {
            sendBroadcast(intent)
        } catch (e: Exception) {
            // 略过它
        }
    }

    /**
     * Share is always offered. Block or unblock (chosen by userBean.is_block) and report are added
     * only when the cached login id differs from userBean's id.
     */
    private fun showMoreMenu() {
        val menuList = arrayListOf<String>()
        menuList.add("分享")
        if (UserCacheManager.getUserId() != userBean?.id) {
            menuList.add(
                if (userBean?.is_block == true) "取消拉黑"
                else "拉黑"
            )
            menuList.add("举报")
        }

        val dialog = com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog.Builder(this)
            .setList(menuList)
            .setListener(object : com.cybeto.caihonglvxing.ui.dialog.common.MenuDialog.OnListener<String> {
                override fun onSelected(dialog: BaseDialog, position: Int, data: String) {
                    // Dispatch matches on the label text, so each string here must equal the one
                    // added to menuList exactly. The return statements leave only onSelected.
                    when (data) {
                        "拉黑" -> {
                            if (!UserCacheManager.getUserIsLogin()) {
                                LoginActivity.start(this@OtherProfileActivity)
                                return
                            }
                            blockUser()
                        }

                        "取消拉黑" -> {
                            if (!UserCacheManager.getUserIsLogin()) {
                                LoginActivity.start(this@OtherProfileActivity)
                                return
                            }
                            unblockUser()
                        }

                        "分享" -> {
                            // 分享功能
                            shareUser()
                        }
                        "举报" -> {
                            // 举报功能
                            reportUser()
                        }
                    }

                }

                override fun onCancel(dialog: BaseDialog) {
                    super.onCancel(dialog)
                }
            })
        dialog.show()
    }

    /**
     * 举报用户
     */
    private fun reportUser() {
        // 检查用户信息是否已加载
        userBean?.let { bean ->
            ReportActivity.start(this, bean)
        } ?: kotlin.run {
            toast("用户信息为空，无法举报")
        }
    }

    /**
     * 分享用户
     */
    private fun shareUser() {
        // Nothing happens before user info has loaded. The web link is built from the user id, and
        // the avatar becomes the thumbnail only when it is non-null.
        if (userBean != null) {
            val shareUrl = "https://www.share.example/h5/user/${userBean?.id}"
            ShareDialog.Builder(this)
                .setShareLink(UMWeb(shareUrl).apply {
                    title = "用户分享"
                    description = "发现一个超级无敌大帅哥，快来围观！"
                    thumb = userBean?.avatar?.let { UMImage(this@OtherProfileActivity, it) }
                })
                .setConversationShareUser(userBean!!)//聊天分享用户
                .setListener(ShareUserListener())
                .show()
        }
    }

    /**
     * The request targets userId from the Intent, not userBean.id. The userBean check only gates
     * whether it is sent.
     */
    private fun blockUser() {
        if (userBean == null) return
        EasyHttp.post(this)
            .api(BlockUserApi().setTargetId(userId).build())
            .request(BlockUserCallback(this))
    }

    /**
     * Mirrors blockUser, with the result going to UnblockUserCallback.
     */
    private fun unblockUser() {
        if (userBean == null) return
        EasyHttp.post(this).api(UnblockUserApi().setTargetId(userId).build())
            .request(UnblockUserCallback(this))
    }

    /**
     * The toast is reached when userBean is null or its id is null. A successful start returns
     * before it.
     */
    private fun onGroupViewClick() {
        userBean?.let { data ->
            val uid = data.id
            if (uid != null) {
                PersonalGroupListActivity.start(this, uid)
                return
            }
        }
        toast("用户信息异常")
    }

    /**
     * Same pattern as onGroupViewClick, keyed on merchant_id.
     */
    private fun onMerchantViewClick() {
        userBean?.let { data ->
            val merchantId = data.merchant_id
            if (merchantId != null) {
                MerchantDetailActivity.start(this, merchantId)
                return
            }
        }
        toast("商户信息异常")
    }


    /**
     * Returns null, so this page supplies no StatusLayout to StatusAction.
     */
    override fun acquireStatusLayout(): StatusLayout? = null

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_back -> {
                finish()
            }

            R.id.btn_more -> {
                showMoreMenu()
            }

            // The choice between follow and unfollow rests only on userBean.is_following. A mutual
            // follow with is_following false, or a null userBean, sends FollowUserApi.
            R.id.btn_other_follow -> {
                // 检查是否登陆
                if (!UserCacheManager.getUserIsLogin()) {
                    LoginActivity.start(this)
                    return
                }
                if (userBean?.is_following == true) {
                    EasyHttp.post(this)
                        .api(UnfollowUserApi().setTargetId(userId).build())
                        .request(UnfollowCallback(this))
                } else {
                    EasyHttp.post(this)
                        .api(FollowUserApi().setTargetId(userId).build())
                        .request(FollowCallback(this))
                }
            }

            R.id.btn_other_edit -> {
                startActivity(PersonalDataActivity::class.java)
            }

            R.id.btn_chat -> {
                // 检查是否登陆
                if (!UserCacheManager.getUserIsLogin()) {
                    LoginActivity.start(this)
                    return
                }
                // Login is checked first. The chat starts only inside the checker's callback and
                // only when userBean is loaded, with a null first argument and an empty name when
                // username is null.
                UserInfoChecker.checkUserInfoBeforeAction(this, {
                    userBean?.let { bean ->
                        ChatActivity.start(
                            this,
                            null,
                            bean.id,
                            bean.username ?: ""
                        )
                    }
                })
            }

            R.id.iv_other_avatar -> {
                // Opens a single-image preview at index 0. Nothing happens when the avatar URL is
                // null.
                userBean?.avatar?.let { avatarUrl ->
                    val list = arrayListOf(avatarUrl)
                    com.cybeto.caihonglvxing.ui.activity.common.ImagePreviewActivity.start(this, list, 0)
                }
            }

            R.id.tv_other_posts_count -> {
                // 点击动态数，跳转到动态列表
                scrollToPosts()
            }

            R.id.ll_group_view -> {
                // 点击群聊视图
                onGroupViewClick()
            }

            R.id.ll_merchant_view -> {
                // 点击商户视图
                onMerchantViewClick()
            }
        }
    }
}
