/*
 * Shows a paged list of nearby users around the device's current position, with a header holding
 * the location label, a filter button and a notice carousel, plus a second header of filter tags
 * that is attached only while filters are set. On each resume the location permission is checked;
 * getLocation then starts a one-shot AMap fix, and locationListener stores the coordinates, sets
 * the label and calls refreshData. refreshData launches a coroutine that suspends in loadUserData
 * on a POST carrying page, coordinates and the three filter lists, then fills or extends the
 * adapter. Filters are saved to SharedPreferences as comma-joined ints, loaded in initView, and
 * saved again whenever they change. A change of filters also reloads the first page.
 */
package com.cybeto.caihonglvxing.ui.fragment.list

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.geocoder.RegeocodeQuery
import com.google.android.flexbox.FlexboxLayout
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.action.StatusAction
import com.cybeto.caihonglvxing.app.TitleBarFragment
import com.cybeto.caihonglvxing.http.api.article.GetSystemArticleListForUserPageApi
import com.cybeto.caihonglvxing.http.api.user.GetBaseUserInfoApi
import com.cybeto.caihonglvxing.http.api.user.GetNearByUserApi
import com.cybeto.caihonglvxing.http.api.user.GetUnReadMessageCountApi
import com.cybeto.caihonglvxing.http.api.user.UpdateUserLocationApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.permission.PermissionDescription
import com.cybeto.caihonglvxing.permission.PermissionInterceptor
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.OtherProfileActivity
import com.cybeto.caihonglvxing.ui.activity.common.SystemArticleActivity
import com.cybeto.caihonglvxing.ui.adapter.NearbyUserAdapter
import com.cybeto.caihonglvxing.ui.fragment.home.HomeNearbyFragment
import com.cybeto.caihonglvxing.ui.popup.LocationPermissionPopup
import com.cybeto.caihonglvxing.ui.popup.UserFilterPopup
import com.cybeto.caihonglvxing.ui.widget.UserNoticeView
import com.cybeto.caihonglvxing.widget.DividerOrientation
import com.cybeto.caihonglvxing.widget.InsetDividerItemDecoration
import com.cybeto.caihonglvxing.widget.RefreshLottieHeader
import com.cybeto.caihonglvxing.widget.StatusLayout
import com.hjq.base.BaseAdapter
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.custom.widget.layout.WrapRecyclerView
import com.hjq.http.EasyHttp
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.HttpCallbackProxy
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import com.hjq.permissions.permission.base.IPermission
import com.lxj.xpopup.XPopup
import com.scwang.smart.refresh.layout.SmartRefreshLayout
import com.scwang.smart.refresh.layout.api.RefreshLayout
import com.scwang.smart.refresh.layout.listener.OnRefreshLoadMoreListener
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * 附近的人列表 Fragment
 * 显示 GetNearByUserApi 的数据
 */
class NearbyListFragment : TitleBarFragment<HomeActivity>(),StatusAction, OnRefreshLoadMoreListener, BaseAdapter.OnItemClickListener {

    /**
     * newInstance only calls the no-argument constructor; the filter keys below name the stored
     * filter fields.
     */
    companion object {
        fun newInstance(): NearbyListFragment {
            return NearbyListFragment()
        }
        
        // SharedPreferences Keys
        private const val PREFS_FILTER = "user_filter_prefs"
        /**
         * Each of these three keys holds a comma-separated list of ints, written by saveFilterData
         * and read back by parseFilterIds.
         */
        private const val KEY_ROLE = "UserFilter_RoleArr"
        private const val KEY_RELATION = "UserFilter_RelationStatusArr"
        private const val KEY_INTENTION = "UserFilter_IntentionArr"
    }

    /**
     * acquireStatusLayout returns this view, so the StatusAction calls showLoading, showEmpty and
     * showComplete act on it.
     */
    private val statusLayout: StatusLayout? by lazyFindViewById(R.id.sl_user_status)
    
    /** 刷新布局 */
    private val refreshLayout: SmartRefreshLayout? by lazyFindViewById(R.id.rl_user_refresh)

    /** RecyclerView */
    private val recyclerView: WrapRecyclerView? by lazyFindViewById(R.id.rv_user_list)

    /**
     * These four views are filled in initView from the inflated nearby header and stay null if the
     * RecyclerView is not found.
     */
    private var headerView: View? = null  // 头部容器View
    private var tvLocation: TextView? = null  // 位置显示TextView
    private var tvFilterEntry: ImageView? = null  // 筛选入口按钮
    private var userNoticeView: UserNoticeView? = null  // 系统公告轮播控件

    /** 适配器 */
    private var adapter: NearbyUserAdapter? = null

    // 筛选条件 - 角色控制
    private val roleFilters = mutableListOf<Int>()
    // 筛选条件 - 关系状态
    private val relationFilters = mutableListOf<Int>()
    // 筛选条件 - 用户意图
    private val intentionFilters = mutableListOf<Int>()

    // 分页参数
    internal var page = 1

    // 定位相关变量
    private var latitude: Double = 0.0
    /**
     * A coordinate of 0.0 marks "no fix yet": onResume relocates and refreshData refuses to load
     * while either value is 0.0. Both are overwritten only by a successful location callback.
     */
    private var longitude: Double = 0.0
    /**
     * Created in initLocationClient and stopped and released in onDestroy; stays null if setup
     * threw.
     */
    private var locationClient: AMapLocationClient? = null  // 高德定位客户端
    private var geocodeSearch: GeocodeSearch? = null  // 高德逆地址编码搜索

    // Fragment状态管理
    private var lastUpdateDataTime: Long = 0  // 最后更新数据的时间
    /**
     * Set to true just before the permission popup is shown, so onResume shows it at most once
     * while permission is missing. It is cleared again when permission is found granted.
     */
    private var hasShownPermissionDialog = false  // 是否已显示过权限弹窗

    override fun getLayoutId(): Int {
        return R.layout.home_nearyby_fragment
    }

    /**
     * Order matters here: the location client exists before any resume can call getLocation, and
     * loadFilterData runs before refreshFilterSummary so saved filters show as tags at once. The
     * nearby list itself is not requested here; it waits for a location fix.
     */
    override fun initView() {
        // 初始化定位客户端
        initLocationClient()

        // 设置 RefreshLayout 样式
        val header = RefreshLottieHeader(getAttachActivity())
        // A refresh still running is ended before the Lottie header replaces the current one.
        if (refreshLayout!!.isRefreshing) {
            refreshLayout!!.finishRefresh()
        }
        refreshLayout!!.setRefreshHeader(header)

        // If the list view is missing, this whole block is skipped: no headers, no adapter, no
        // scroll listener. tvFilterEntry stays null, so the click listener set below has no
        // target.
        recyclerView?.let { recyclerView ->
            // 创建头部布局
            headerView = LayoutInflater.from(context)
                .inflate(R.layout.layout_nearby_header, recyclerView, false)

            // 获取头部视图中的控件
            tvLocation = headerView?.findViewById(R.id.tv_location)
            tvFilterEntry = headerView?.findViewById(R.id.iv_filter_entry)
            userNoticeView = headerView?.findViewById(R.id.user_notice_view)

            // 添加头部视图到 RecyclerView
            recyclerView.addHeaderView(headerView)

            // 初始化 RecyclerView
            adapter = NearbyUserAdapter(recyclerView.context).apply {
                // Row taps go to onItemClick in this fragment.
                setOnItemClickListener(this@NearbyListFragment)
            }
            recyclerView.adapter = adapter

            // 添加分割线
            recyclerView.addItemDecoration(
                InsetDividerItemDecoration(
                    this.recyclerView!!.context,
                    DividerOrientation.VERTICAL,
                    null,
                    16f
                )
            )

            // 监听滚动，通知父Fragment更新TitleBar背景
            recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // computeVerticalScrollOffset returns the total distance scrolled from the
                    // top, not this event's dy. The parent therefore always gets an absolute
                    // offset.
                    val scrollOffset = recyclerView.computeVerticalScrollOffset()
                    notifyTitleBarScrim(scrollOffset)
                }
            })

            // 创建筛选条件头部布局
            filterHeaderView = LayoutInflater.from(context)
                .inflate(R.layout.home_nearby_filter_header, this.recyclerView, false)
            // The filter header is only inflated here; refreshFilterSummary attaches it to the
            // list when at least one tag exists and detaches it when none remain.
            filterSummaryView = filterHeaderView?.findViewById(R.id.ll_filter_summary)
            filterTagsLayout = filterHeaderView?.findViewById(R.id.fl_filter_tags)

            // 设置筛选摘要点击事件
            filterSummaryView?.setOnClickListener {
                // Tapping the summary reopens the same popup, preset with the current selections.
                showFilterDialog()
            }

            // 设置公告点击事件
            userNoticeView?.setOnNoticeClick { notice ->
                notice.id?.let { id ->
                    SystemArticleActivity.start(getAttachActivity()!!, id)
                }
            }
        }

        // 设置刷新监听
        refreshLayout?.setOnRefreshLoadMoreListener(this)
        
        // 设置筛选按钮点击事件
        tvFilterEntry?.setOnClickListener {
            // The header's filter icon opens the same popup as the summary and the tags.
            showFilterDialog()
        }
        
        // 加载筛选数据
        loadFilterData()
        
        // 初始化筛选条件UI
        refreshFilterSummary()
        // Posted so the offset is read after the first layout pass, giving the parent its title
        // bar state for the restored scroll position.
        recyclerView?.post {
            recyclerView?.let {
                val scrollOffset = it.computeVerticalScrollOffset()
                notifyTitleBarScrim(scrollOffset)
            }
        }
    }

    /**
     * These three requests are independent of location and of each other. The nearby list is
     * loaded only after a location fix arrives.
     */
    override fun initData() {
        // 加载公告数据
        getArticleBannerList()
        
        // 获取用户基础信息
        getBaseUserInfo()
        
        // 获取未读消息数
        getUserUnReadMessageCount()
    }

    /**
     * The check runs on every resume, so a permission granted in system settings is picked up when
     * the user comes back.
     */
    override fun onResume() {
        super.onResume()
        // 每次进入Fragment时都检查定位权限状态
        if (hasLocationPermission()) {
            // 如果已有权限但位置为0，重新获取位置
            if (latitude == 0.0 || longitude == 0.0) {
                // Relocates only while the coordinates are unknown. Once a fix exists, later
                // resumes keep the current list and pull-to-refresh asks for a new position.
                getLocation()
            }
            // Clearing the flag means that if permission is later revoked, the next resume shows
            // the popup again.
            hasShownPermissionDialog = false
        } else {
            // 无权限时，显示权限请求界面（只显示一次，避免重复弹窗）
            if (!hasShownPermissionDialog) {
                hasShownPermissionDialog = true
                // Example: the user dismisses the popup and leaves and returns. The flag is still
                // true, so no popup appears until a resume finds permission granted.
                showLocationPermissionDialog()
            }
        }
        
        // 通知父Fragment更新TitleBar背景（初始状态）
        recyclerView?.let {
            // Re-sends the current offset because the list may have been scrolled while the
            // fragment was not visible.
            val scrollOffset = it.computeVerticalScrollOffset()
            notifyTitleBarScrim(scrollOffset)
        }
    }

    /**
     * 获取系统文章轮播数据
     */
    private fun getArticleBannerList() {
        // Fetches the notices for the carousel. Null entries and entries with a blank title are
        // dropped; on a non-success response the carousel is left unchanged.
        EasyHttp.get(this)
            .api(GetSystemArticleListForUserPageApi())
            .request(object : HttpCallbackProxy<HttpData<List<GetSystemArticleListForUserPageApi.Bean>>>(this@NearbyListFragment) {
                override fun onHttpSuccess(result: HttpData<List<GetSystemArticleListForUserPageApi.Bean>>) {
                    if (result.isRequestSuccess) {
                        val articles = result.getData()?.filterNotNull()?.filter {
                            !it.title.isNullOrBlank()
                        } ?: emptyList()
                        userNoticeView?.setNotices(articles)
                    }
                }
            })
    }

    /**
     * 获取用户基础信息
     */
    private fun getBaseUserInfo() {
        // Sent only for a logged-in user; the success callback does nothing with the returned
        // user.
        if (UserCacheManager.userIsLogin) {
            EasyHttp.get(this)
                .api(GetBaseUserInfoApi())
                .request(object : HttpCallbackProxy<HttpData<GetBaseUserInfoApi.UserBean>>(this@NearbyListFragment) {
                    override fun onHttpSuccess(result: HttpData<GetBaseUserInfoApi.UserBean>) {
                        if (result.isRequestSuccess) {
                        }
                    }
                })
        }
    }

    /**
     * 获取未读消息数
     */
    private fun getUserUnReadMessageCount() {
        // Like getBaseUserInfo, this is sent only when logged in and the result is not used by
        // this fragment.
        if (UserCacheManager.userIsLogin) {
            EasyHttp.get(this)
                .api(GetUnReadMessageCountApi())
                .request(object : HttpCallbackProxy<HttpData<GetUnReadMessageCountApi.Bean>>(this@NearbyListFragment) {
                    override fun onHttpSuccess(result: HttpData<GetUnReadMessageCountApi.Bean>) {
                        if (result.isRequestSuccess) {
                        }
                    }
                })
        }
    }

    /**
     * 检查是否已有定位权限
     */
    private fun hasLocationPermission(): Boolean {
        // isGrantedPermissions returns true only when both fine and coarse location are granted.
        // Having coarse alone counts as no permission here.
        val permissions = mutableListOf<IPermission>(
            PermissionLists.getAccessFineLocationPermission(),
            PermissionLists.getAccessCoarseLocationPermission()
        )
        return XXPermissions.isGrantedPermissions(requireContext(), permissions)
    }

    /**
     * 初始化高德定位客户端
     */
    private fun initLocationClient() {
        // Any exception during setup is printed and swallowed, leaving locationClient or
        // geocodeSearch null. Every later use goes through ?. and then does nothing.
        try {
            // 创建定位客户端
            locationClient = AMapLocationClient(requireContext())
            
            // 设置定位选项
            @Suppress("DEPRECATION")
            val option = AMapLocationClientOption().apply {
                // 设置定位模式为电池节省模式
                locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
                // 设置返回地址信息
                isNeedAddress = true
                // 单次定位
                isOnceLocation = true
                // 设置是否允许使用WIFI模块扫描位置
                isWifiScan = true
                // 设置是否允许模拟位置
                isMockEnable = false
                // 设置定位间隔，单位毫秒
                interval = 2000
                // 设置是否优先使用 GPS
                isGpsFirst = true
                // 设置网络请求超时时间，单位毫秒
                httpTimeOut = 30000
            }
            // With the once-only option, each startLocation call yields one callback to
            // locationListener. getLocation therefore starts the client again for every refresh.
            locationClient?.setLocationOption(option)
            
            // 设置定位监听器
            locationClient?.setLocationListener(locationListener)
            
            // 初始化逆地址编码搜索
            geocodeSearch = GeocodeSearch(requireContext()).apply {
                // Reverse-geocode results come back asynchronously through geocodeSearchListener.
                setOnGeocodeSearchListener(geocodeSearchListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 显示定位权限请求弹窗
     */
    private fun showLocationPermissionDialog() {
        // Cancel does nothing, and hasShownPermissionDialog stays true, so the popup is not shown
        // again on later resumes until permission is granted.
        val permissionPopup = LocationPermissionPopup(
            context = requireContext(),
            onConfirm = {
                // 用户点击允许，带DoNotAskAgain检测的权限请求
                requestLocationPermissionWithFallback()
            },
            onCancel = {
                // 用户取消
            }
        )
        
        // Outside taps do not close the popup, so it ends only through one of its two buttons.
        XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .enableDrag(true)
            .asCustom(permissionPopup)
            .show()
    }

    /**
     * 请求定位权限（带DoNotAskAgain检测）
     */
    private fun requestLocationPermissionWithFallback() {
        // 检查定位权限是否被永久拒绝
        val permissions = mutableListOf<IPermission>(
            PermissionLists.getAccessFineLocationPermission(),
            PermissionLists.getAccessCoarseLocationPermission()
        )
        
        // 检查是否存在永久拒绝的权限
        val deniedPermissions = XXPermissions.getDeniedPermissions(requireContext(), permissions)
        // A permanently denied permission makes a normal request show no system prompt. Finding
        // one here sends the user to the app's settings page instead.
        var hasDoNotAskAgainPermission = false
        for (permission in deniedPermissions) {
            if (XXPermissions.isDoNotAskAgainPermission(getAttachActivity()!!, permission)) {
                hasDoNotAskAgainPermission = true
                break
            }
        }
        
        // Example: fine location was denied with "don't ask again" and coarse was never asked. The
        // loop finds fine, so settings open rather than the request dialog.
        if (hasDoNotAskAgainPermission) {
            // 权限被永久拒绝，引导用户到系统设置页面手动开启
            XXPermissions.startPermissionActivity(requireContext(), deniedPermissions)
        } else {
            // 正常请求定位权限
            requestLocationPermission()
        }
    }

    /**
     * 请求定位权限
     * 同时请求 FINE 和 COARSE 权限
     */
    private fun requestLocationPermission() {
        // Requests both permissions in one call. The library's interceptor and description classes
        // shape the prompts.
        XXPermissions.with(this)
            .permission(PermissionLists.getAccessCoarseLocationPermission())
            .permission(PermissionLists.getAccessFineLocationPermission())
            .interceptor(PermissionInterceptor())
            .description(PermissionDescription())
            .request { grantedList, deniedList ->
                // 权限请求回调，grantedList 是授予成功的权限列表，deniedList 是授予失败的权限列表
                if (deniedList.isEmpty()) {
                    // 重置标志，允许下次重新检查时再弹窗
                    hasShownPermissionDialog = false
                    // 所有权限都已授予，重新获取位置
                    getLocation()
                } else {
                    // Reached when any permission is denied, including a partial grant such as
                    // coarse granted and fine denied, because the list check needs both.
                    tvLocation?.text = "需要位置权限"
                    toast("需要位置权限来获取附近的人")
                    
                    // 如果是被永久拒绝，引导用户到系统设置页面开启
                    val deniedPermissions = XXPermissions.getDeniedPermissions(requireContext(), mutableListOf<IPermission>(
                        PermissionLists.getAccessFineLocationPermission(),
                        PermissionLists.getAccessCoarseLocationPermission()
                    ))
                    // The denied set is queried again after the request, because the user may have
                    // just chosen "don't ask again" in the system prompt.
                    var hasDoNotAskAgainPermission = false
                    for (permission in deniedPermissions) {
                        if (XXPermissions.isDoNotAskAgainPermission(getAttachActivity()!!, permission)) {
                            hasDoNotAskAgainPermission = true
                            break
                        }
                    }

                    if (hasDoNotAskAgainPermission) {
                        // Only the confirm button has a listener, which opens the settings page
                        // for the denied permissions; cancel just closes the dialog.
                        XPopup.Builder(requireContext())
                            .dismissOnTouchOutside(false)
                            .asConfirm("提示", "检测到您已拒绝定位权限，请前往系统设置中手动开启", "取消", "去设置", {
                                XXPermissions.startPermissionActivity(requireContext(), deniedPermissions)
                            }, null, false)
                            .show()
                    }
                }
            }
    }

    /**
     * 获取位置信息
     */
    private fun getLocation() {
        // 检查权限
        if (!hasLocationPermission()) {
            // Without permission no fix will arrive to finish a pull-to-refresh, so the refresh is
            // ended here and a request is made instead.
            requestLocationPermission()
            refreshLayout?.finishRefresh()
            return
        }
        
        // 更新UI显示定位中
        if (tvLocation?.text != "定位中...") {
            tvLocation?.text = "定位中..."
            // 开始定位
            try {
                locationClient?.startLocation()
            } catch (e: Exception) {
                tvLocation?.text = "定位失败"
                toast("定位失败: ${e.message}")
            }
        }
    }

    /**
     * 高德定位监听器
     */
    private val locationListener = AMapLocationListener { amapLocation ->
        if (amapLocation != null) {
            // AMap uses errorCode 0 for success. Any other code shows a failure label and ends the
            // pull refresh, since refreshData will not run.
            if (amapLocation.errorCode == 0) {
                // 定位成功
                latitude = amapLocation.latitude
                longitude = amapLocation.longitude
                
                // 获取地址信息
                val address = amapLocation.address
                // With an address the label is built locally; without one a reverse geocode is
                // started and updates the label later. Either way refreshData runs at once and
                // does not wait for the label.
                if (!address.isNullOrEmpty()) {
                    // 尝试从地址中提取市级和街道信息
                    var city = ""
                    var years = ""
                    var street = ""
                    
                    // 解析地址中的市级信息
                    val addressParts = address.split("省", "市", "区", "县")
                    // Example: "广东省深圳市南山区科技园路" splits on 省, 市, 区 and 县 into ["广东", "深圳", "南山",
                    // "科技园路"]. That gives city "深圳" and years "南山".
                    if (addressParts.size > 1) {
                        city = addressParts.getOrNull(1)?.replace("市", "") ?: ""
                    }
                    if (addressParts.size > 2) {
                        years = addressParts.getOrNull(2)?.replace("区", "")?.replace("县", "") ?: ""
                    }
                    
                    // 提取街道信息
                    street = amapLocation.street ?: ""
                    
                    // 组合位置信息
                    val locationText = buildString {
                        // The label is the city, then "・" and the street, or the district when
                        // there is no street. With city "深圳", an empty street and years "南山" it
                        // reads "深圳・南山".
                        if (city.isNotEmpty()) {
                            append(city)
                        }
                        if (street.isNotEmpty()) {
                            if (isNotEmpty()) append("・")
                            append(street)
                        } else if (years.isNotEmpty()) {
                            if (isNotEmpty()) append("・")
                            append(years)
                        }
                    }
                    
                    // If neither city, street nor district could be found, the raw AMap address is
                    // shown unchanged.
                    tvLocation?.text = if (locationText.isEmpty()) amapLocation.address else locationText
                } else {
                    // 如果没有地址信息，使用逆地址编码
                    reverseGeocodeLocation(amapLocation.latitude, amapLocation.longitude)
                }
                
                // 定位成功后刷新数据
                refreshData(false)
            } else {
                // 定位失败
                val errorText = "定位失败，错误码：${amapLocation.errorCode}, 错误信息：${amapLocation.errorInfo}"
                tvLocation?.text = "定位失败"
                refreshLayout?.finishRefresh()
                toast(errorText)
            }
        } else {
            tvLocation?.text = "定位失败"
            toast("无法获取位置信息")
        }
    }

    /**
     * 逆向地址编码 - 根据经纬度获取地址信息
     */
    private fun reverseGeocodeLocation(lat: Double, lon: Double) {
        try {
            // Asks for the address within a 200 m radius of the point, with the coordinates given
            // in AMap's own coordinate type.
            val query = RegeocodeQuery(LatLonPoint(lat, lon), 200f, "autonavi")
            geocodeSearch?.getFromLocationAsyn(query)
        } catch (e: Exception) {
            e.printStackTrace()
            tvLocation?.text = "未知位置"
            toast("逆地理编码异常：${e.message}")
        }
    }

    /**
     * 逆地址编码监听器
     */
    private val geocodeSearchListener = object : GeocodeSearch.OnGeocodeSearchListener {
        override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
            // 1000 is the success code of AMap search services. The city falls back to the
            // province only when city is null, not when it is an empty string.
            if (rCode == 1000 && result != null && result.regeocodeAddress != null) {
                val regeocodeAddress = result.regeocodeAddress
                // 获取城市名称
                val city = regeocodeAddress.city ?: regeocodeAddress.province ?: ""
                // 获取区/县信息
                val district = regeocodeAddress.district ?: ""
                // 获取街道信息
                val street = regeocodeAddress.streetNumber?.street ?: ""
                // 组合位置信息
                val locationText = buildString {
                    // The same city-then-street-or-district rule as locationListener, so both
                    // paths produce labels in one format.
                    if (city.isNotEmpty()) {
                        append(city)
                    }
                    if (street.isNotEmpty()) {
                        if (isNotEmpty()) append("・")
                        append(street)
                    } else if (district.isNotEmpty()) {
                        if (isNotEmpty()) append("・")
                        append(district)
                    }
                }
                // An empty result shows "未知位置" and a toast rather than a blank label.
                tvLocation?.text = locationText.ifEmpty { "未知位置" }
                
                if (locationText.isEmpty()) {
                    toast("无法获取位置信息")
                }
            } else {
                tvLocation?.text = "未知位置"
                toast("逆地理编码失败，无法获取位置信息")
            }
        }
        
        // Only reverse geocoding is requested, so this forward-geocode callback is left empty.
        override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {
            // 地理编码回调，暂不处理
        }
    }

    /**
     * 刷新数据
     */
    private fun refreshData(loadMore: Boolean) {
        // Without a fix no request is sent, and the spinner that matches the call is ended.
        // Example: onLoadMore before any fix only calls finishLoadMore.
        if (latitude == 0.0 || longitude == 0.0) {
            // 如果没有位置信息，不请求数据
            if (!loadMore) {
                refreshLayout?.finishRefresh()
            } else {
                refreshLayout?.finishLoadMore()
            }
            return
        }
        
        // 使用协程加载数据
        viewLifecycleOwner.lifecycleScope.launch {
            // page is set before loadUserData reads it. A refresh clears the rows first, so a
            // failed first page returns null, becomes an empty list and ends in the empty state.
            if (!loadMore) {
                page = 1
                adapter?.clearData()
            } else {
                page++
            }

            val result = loadUserData(loadMore)
            // A failed load more keeps the shown rows and paging state, so it can be retried.
            if (loadMore && result == null) {
                // Undoes the increment above, so retrying load-more asks for the same page again.
                page--
                refreshLayout?.finishLoadMore(false)
                return@launch
            }
            val userList = result.orEmpty()
            
            adapter?.let { adapter ->
                if (userList.isNotEmpty()) {
                    if (loadMore) {
                        adapter.addData(userList)
                    } else {
                        adapter.setData(userList)
                    }
                }
                // 分页逻辑：如果返回的数据少于分页大小或为空，则认为是最后一页
                adapter.isLastPage = userList.isEmpty() || userList.size < 40
                // 40 must match pageSize in loadUserData. Example: 40 rows keeps load-more
                // enabled, while 12 rows marks the last page and shows no-more-data. An empty
                // load-more keeps the existing rows and shows complete.
                if (userList.isEmpty() && !loadMore) {
                    showEmpty()
                }else{
                    showComplete()
                }
                refreshLayout?.setNoMoreData(adapter.isLastPage)
            }

            // The spinner ended matches the kind of load, and this runs after the status layout
            // has been updated.
            if (loadMore) {
                refreshLayout?.finishLoadMore()
            } else {
                refreshLayout?.finishRefresh()
            }
        }
    }

    /**
     * 加载用户数据
     */
    internal suspend fun loadUserData(isLoadMore: Boolean): List<GetNearByUserApi.Bean>? {
        // Every callback path resumes exactly once, with null on a server error or network
        // failure, so the caller can tell a failure apart from an empty result. The
        // isActive checks skip the resume once the coroutine has been cancelled, for example when
        // the view lifecycle ends.
        return suspendCancellableCoroutine { continuation ->
            // 判断是否需要更新数据（5秒内不重复更新）
            val currentTime = System.currentTimeMillis()
            // For load-more the upload condition below is always false, so the effective rule is:
            // a first-page load uploads location only if 5000 ms have passed. Example: upload at
            // t=7000 and refresh at t=10000 gives 3000 < 5000, so no upload, but the list request
            // still goes out.
            val shouldUpdateData = isLoadMore || page != 1 || (currentTime - lastUpdateDataTime) >= 5000
            
            // 如果需要更新数据，先更新用户位置
            if (shouldUpdateData && !isLoadMore && page == 1) {
                // The timestamp is taken before the upload is sent. The upload runs on its own and
                // is not awaited before the list request.
                lastUpdateDataTime = currentTime
                updateUserLocation()
            }
            
            // 构建请求参数
            val api = GetNearByUserApi().apply {
                // The filter lists are passed as toList copies, so edits made to the fragment's
                // lists after this point do not change this request.
                this.page = this@NearbyListFragment.page
                // Page size 40 is also the threshold refreshData uses to decide the last page.
                this.pageSize = 40
                this.latitude = this@NearbyListFragment.latitude.toFloat()
                this.longitude = this@NearbyListFragment.longitude.toFloat()
                this.roleArr = this@NearbyListFragment.roleFilters.toList()
                this.relationStatusArr = this@NearbyListFragment.relationFilters.toList()
                this.intentionArr = this@NearbyListFragment.intentionFilters.toList()
            }
            
            // 发起请求
            EasyHttp.post(this)
                .api(api.build())
                .request(object : HttpCallbackProxy<HttpData<List<GetNearByUserApi.Bean>>>(this@NearbyListFragment) {
                    // Only first-page loads switch the status layout to loading, so rows stay
                    // visible during load-more. showComplete or showEmpty in refreshData ends the
                    // loading state.
                    override fun onHttpStart(api: IRequestApi) {
                        if (!isLoadMore) {
                            showLoading()
                        }
                    }

                    override fun onHttpSuccess(result: HttpData<List<GetNearByUserApi.Bean>>) {
                        // A success whose data is null resumes with an empty list, which the
                        // caller treats as "no users" rather than as a failure.
                        if (result.isRequestSuccess) {
                            val userList = result.getData()?.filterNotNull()?.toMutableList() ?: mutableListOf()
                            if (continuation.isActive) {
                                continuation.resume(userList)
                            }
                        } else {
                            if (continuation.isActive) {
                                continuation.resume(null)
                            }
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        // A network failure resumes with null, which refreshData treats as a
                        // failed load.
                        if (continuation.isActive) {
                            continuation.resume(null)
                        }
                    }
                })
        }
    }

    /**
     * 更新用户位置信息
     * 在获取第1页数据时调用
     */
    private fun updateUserLocation() {
        // Sent only for a logged-in user, with coordinates narrowed to Float as the API setters
        // take them. Every callback is silent, so the outcome never reaches the UI.
        if (UserCacheManager.userIsLogin) {
            EasyHttp.post(this)
                .api(
                    UpdateUserLocationApi().apply {
                        setLatitude(this@NearbyListFragment.latitude.toFloat())
                        setLongitude(this@NearbyListFragment.longitude.toFloat())
                    }.build()
                )
                .request(object : HttpCallbackProxy<HttpData<Void>>(this@NearbyListFragment) {
                    override fun onHttpStart(api: IRequestApi) {
                        // 静默更新，不显示loading
                    }

                    override fun onHttpSuccess(data: HttpData<Void>) {
                        // 更新结果静默处理，不显示toast
                        if (data.isRequestSuccess) {
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        // 位置更新失败不影响主流程，静默处理
                    }

                    override fun onHttpEnd(api: IRequestApi) {
                        // 请求结束
                    }
                })
        }
    }

    /**
     * Opens the tapped user's profile, passing the numeric id as a string; nothing happens if no
     * item exists at that position.
     */
    override fun onItemClick(recyclerView: RecyclerView, itemView: View, position: Int) {
        adapter?.getItem(position)?.let { item ->
            // 跳转到用户资料页，传递用户id
            OtherProfileActivity.start(getAttachActivity()!!, item.id.toString())
        }
    }

    /**
     * Pull-to-refresh does not reload the list directly. On success the location callback calls
     * refreshData, and that is what finishes the refresh.
     */
    override fun onRefresh(refreshLayout: RefreshLayout) {
        // 刷新时重新获取位置
        getLocation()
    }

    /**
     * Load-more reuses the stored coordinates and does not request a new fix.
     */
    override fun onLoadMore(refreshLayout: RefreshLayout) {
        refreshData(true)
    }

    private var filterHeaderView: View? = null  // 筛选条件Header视图
    private var filterSummaryView: View? = null  // 筛选摘要容器
    private var filterTagsLayout: FlexboxLayout? = null  // 标签容器
    /**
     * Tracks whether the filter header is attached, so it is added or removed only when the tags
     * go from none to some or back.
     */
    private var isFilterHeaderAdded = false  // 筛选Header是否已添加到RecyclerView

    /**
     * 显示筛选弹窗
     */
    private fun showFilterDialog() {
        // The popup is given the live filter lists. On confirm they are replaced, saved, the tags
        // redrawn and page 1 reloaded, in that order. Reset goes through resetFilters.
        val filterPopup = UserFilterPopup(
            context = requireContext(),
            roleArr = roleFilters,
            relationStatusArr = relationFilters,
            intentionArr = intentionFilters,
            onConfirm = { roleArr, relationStatusArr, intentionArr ->
                roleFilters.clear()
                roleFilters.addAll(roleArr)
                relationFilters.clear()
                relationFilters.addAll(relationStatusArr)
                intentionFilters.clear()
                intentionFilters.addAll(intentionArr)
                saveFilterData()
                refreshFilterSummary()
                refreshData(false)
            },
            onReset = {
                resetFilters()
            }
        )
        
        XPopup.Builder(requireContext())
            .dismissOnTouchOutside(false)
            .enableDrag(true)
            .asCustom(filterPopup)
            .show()
    }

    /**
     * 刷新筛选条件摘要显示
     */
    private fun refreshFilterSummary() {
        // The chips are rebuilt from scratch on every call. With no tags the header is detached
        // and the method returns before any inflating.
        val tags = buildFilterTags()
        filterTagsLayout?.removeAllViews()
        if (tags.isEmpty()) {
            // 隐藏筛选条件布局
            if (isFilterHeaderAdded && filterHeaderView != null) {
                recyclerView?.removeHeaderView(filterHeaderView)
                isFilterHeaderAdded = false
            }
            return
        }
        // 显示筛选条件布局
        if (!isFilterHeaderAdded && filterHeaderView != null) {
            recyclerView?.addHeaderView(filterHeaderView)
            isFilterHeaderAdded = true
        }
        // Each chip is inflated from item_filter_tag and reopens the filter popup when tapped.
        filterSummaryView?.visibility = View.VISIBLE
        val inflater = LayoutInflater.from(requireContext())
        for (tag in tags) {
            val tagView = inflater.inflate(
                R.layout.item_filter_tag,
                filterTagsLayout,
                false
            ) as TextView
            tagView.text = tag
            tagView.setOnClickListener {
                showFilterDialog()
            }
            filterTagsLayout?.addView(tagView)
        }
    }

    /**
     * 构建筛选条件标签列表
     */
    private fun buildFilterTags(): List<String> {
        // Tags appear in role, relation, intention order, and unknown ids are skipped. Example:
        // roles [1, 6] and relations [9] give tags "0" and "Side".
        val tags = mutableListOf<String>()
        for (role in roleFilters) {
            val roleText = when (role) {
                1 -> "0"
                2 -> "偏0"
                3 -> "0.5"
                4 -> "偏1"
                5 -> "1"
                6 -> "Side"
                else -> null
            }
            roleText?.let { tags.add(it) }
        }
        for (relation in relationFilters) {
            val relationText = when (relation) {
                1 -> "单身"
                2 -> "恋爱中"
                3 -> "开放关系"
                else -> null
            }
            relationText?.let { tags.add(it) }
        }
        for (intention in intentionFilters) {
            val intentionText = when (intention) {
                1 -> "找对象"
                2 -> "短期交往"
                3 -> "找饭搭子"
                4 -> "找驴友"
                5 -> "找健身搭子"
                else -> null
            }
            intentionText?.let { tags.add(it) }
        }
        return tags
    }

    /**
     * 重置所有筛选条件
     */
    private fun resetFilters() {
        // Clears all three lists, saves the empty state, detaches the filter header through
        // refreshFilterSummary and reloads page 1.
        roleFilters.clear()
        relationFilters.clear()
        intentionFilters.clear()
        saveFilterData()
        refreshFilterSummary()
        refreshData(false)
    }

    /**
     * 从SharedPreferences加载筛选数据
     */
    private fun loadFilterData() {
        // Mode 0 is Context.MODE_PRIVATE. The lists are cleared first so loading replaces any
        // values instead of appending to them.
        val prefs = requireContext().getSharedPreferences(PREFS_FILTER, 0)
        
        roleFilters.clear()
        relationFilters.clear()
        intentionFilters.clear()
        
        val roleString = prefs.getString(KEY_ROLE, "")
        roleFilters.addAll(parseFilterIds(roleString))
        
        val relationString = prefs.getString(KEY_RELATION, "")
        relationFilters.addAll(parseFilterIds(relationString))
        
        val intentionString = prefs.getString(KEY_INTENTION, "")
        intentionFilters.addAll(parseFilterIds(intentionString))
    }

    /**
     * 保存筛选数据到SharedPreferences
     */
    private fun saveFilterData() {
        val prefs = requireContext().getSharedPreferences(PREFS_FILTER, 0)
        // apply writes asynchronously. Example: [1, 3] is stored as "1,3", and an empty list as
        // "", which parseFilterIds reads back as an empty list.
        prefs.edit()
            .putString(KEY_ROLE, roleFilters.joinToString(","))
            .putString(KEY_RELATION, relationFilters.joinToString(","))
            .putString(KEY_INTENTION, intentionFilters.joinToString(","))
            .apply()
    }

    /**
     * 解析筛选ID字符串
     */
    private fun parseFilterIds(dataString: String?): List<Int> {
        // Null or blank input gives an empty list. Otherwise each comma-separated piece is trimmed
        // and any non-integer is dropped, so " 1, x,3" becomes [1, 3].
        if (dataString.isNullOrBlank()) {
            return listOf()
        }
        return dataString.split(",").mapNotNull { str ->
            str.trim().toIntOrNull()
        }
    }
    
    /**
     * 通知父Fragment更新TitleBar背景
     */
    private fun notifyTitleBarScrim(scrollOffset: Int) {
        // Only a HomeNearbyFragment parent is notified; under any other parent, or with none, this
        // returns without effect.
        val parentFragment = parentFragment
        // 查找 HomeNearbyFragment
        val homeNearbyFragment = (parentFragment as? HomeNearbyFragment) 
            ?: return
        
        // 通过 HomeNearbyFragment 更新 TitleBar 背景
        homeNearbyFragment.updateTitleBarScrim(scrollOffset)
    }

    /**
     * The client is stopped and released here, not in onDestroyView, so it lives as long as the
     * fragment instance.
     */
    override fun onDestroy() {
        super.onDestroy()

        // 停止定位
        locationClient?.stopLocation()
        // 销毁定位客户端
        locationClient?.onDestroy()
        
        // Nulling both fields makes any late getLocation or reverse-geocode call a no-op through
        // ?.
        locationClient = null
        geocodeSearch = null
    }

    /**
     * Used by the StatusAction defaults; it is null if sl_user_status is not in the layout.
     */
    override fun acquireStatusLayout(): StatusLayout? {
        return statusLayout
    }
}
