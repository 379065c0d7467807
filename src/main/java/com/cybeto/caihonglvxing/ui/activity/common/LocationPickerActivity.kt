/*
 * Lets the user pick a location on a map and returns it to the calling Activity as result extras,
 * optionally with the URL of an uploaded map screenshot. Address data and nearby POIs arrive
 * through MapLocationManager callbacks and fill the current* fields and the bottom list. A tap on
 * a list item copies the current values into the selected* fields, which are the only values
 * sendLocationResult returns. The keepSelectionForUpdate flag lets the one map update that follows
 * such a tap keep the selection; any other update clears it and disables the send button. Sending
 * requires a selection and a loaded map.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.maps.AMap
import com.amap.api.maps.MapView
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.PoiItem
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.manager.MapLocationManager
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import com.cybeto.caihonglvxing.ui.adapter.LocationAdapter
import com.cybeto.caihonglvxing.ui.widget.DraggablePanelLayout
import com.hjq.bar.TitleBar
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import timber.log.Timber

/**
 * 位置选择器 Activity
 * 
 * 功能：
 * - 高德地图显示和交互
 * - GPS定位（自动触发，不显示加载）
 * - POI搜索
 * - 拖拽地图时自动更新地址
 * - 底部可拖拽面板展示位置列表
 * - 发送按钮控制（加载、状态）
 */
class LocationPickerActivity : AppActivity(), MapLocationManager.OnLocationChangeListener {

    /**
     * Keys for the extras that sendLocationResult puts on the result Intent, plus the input flag
     * read by initView.
     */
    companion object {
        const val EXTRA_LOCATION_NAME = "location_name"
        const val EXTRA_LOCATION_ADDRESS = "location_address"
        const val EXTRA_LATITUDE = "latitude"
        const val EXTRA_LONGITUDE = "longitude"
        const val EXTRA_IMAGE_URL = "image_url"
        const val EXTRA_PROVINCE = "province"
        const val EXTRA_CITY = "city"
        const val EXTRA_DISTRICT = "district"
        const val EXTRA_ADDRESS = "address"

        const val IS_NEED_IMAGE = "is_need_image"

        /**
         * 启动位置选择页面（仅当 context 为 Activity 时启动）
         * 
         * @param context 调用页面
         * @param requestCode 请求码
         * @param isNeedImage 是否需要截图并上传
         */
        fun start(context: Context, requestCode: Int, isNeedImage: Boolean) {
            // Nothing is launched when context is not an Activity, because startActivityForResult
            // exists only on Activity.
            val intent = Intent(context, LocationPickerActivity::class.java)
            intent.putExtra(IS_NEED_IMAGE, isNeedImage)
            if (context is Activity) {
                context.startActivityForResult(intent, requestCode)
            }
        }
    }

    // ========== 视图组件 ==========
    private val mapView: MapView? by lazyFindViewById(R.id.map_view)
    private val ivCenterMarker: android.widget.ImageView? by lazyFindViewById(R.id.iv_center_marker)
    private val ivLocation: android.widget.ImageView? by lazyFindViewById(R.id.iv_location)
    private val dragPanel: DraggablePanelLayout? by lazyFindViewById(R.id.drag_panel)
    private val bottomSheet: View? by lazyFindViewById(R.id.bottom_sheet)
    private val dragIndicator: View? by lazyFindViewById(R.id.drag_indicator)
    private val etSearch: EditText? by lazyFindViewById(R.id.et_search)
    private val rvLocations: RecyclerView? by lazyFindViewById(R.id.rv_locations)

    // ========== 地图组件 ==========
    private var aMap: AMap? = null
    private var mapLocationManager: MapLocationManager? = null
    private var locationAdapter: LocationAdapter? = null

    // ========== 位置数据 ==========
    private var currentLatLng: LatLng? = null
    /**
     * current* fields follow the latest map callback or list tap. They are never sent directly;
     * only a list tap copies them into the selected* fields below.
     */
    private var currentLocationName: String = ""
    private var currentLocationAddress: String = ""
    private var currentProvince: String = ""
    private var currentCity: String = ""
    private var currentDistrict: String = ""
    private var currentDetailAddress: String = ""  // 详细地址（POI的snippet）
    private var selectedLatLng: LatLng? = null
    private var selectedLocationName: String = ""
    private var selectedLocationAddress: String = ""
    private var selectedProvince: String = ""
    private var selectedCity: String = ""
    private var selectedDistrict: String = ""
    private var selectedDetailAddress: String = ""
    /**
     * Set once by the map-loaded listener. sendLocation refuses to send until it is true, so a
     * screenshot is never taken before the map has rendered.
     */
    private var isMapLoaded: Boolean = false
    /**
     * Set to true by a list tap and consumed by the next onLocationChanged or onPOIListUpdated
     * call, which then keeps the tapped selection instead of clearing it.
     */
    private var keepSelectionForUpdate: Boolean = false

    // ========== 配置 ==========
    private var isNeedImage: Boolean = false

    // ========== 定位客户端 ==========
    private var locationClient: AMapLocationClient? = null

    override fun getLayoutId(): Int = R.layout.activity_location_picker_new

    override fun initView() {
        // 获取配置
        isNeedImage = getBoolean(IS_NEED_IMAGE)

        // 设置标题栏（灰色发送按钮）
        setTitle("选择位置")
        // The send button starts gray, and updateSendEnabled(false) also disables its view, so it
        // cannot send before a POI is tapped.
        setRightIcon(resources.getDrawable(R.drawable.navbar_confirm_btn_gray))
        updateSendEnabled(false)  // 初始禁用

        // 初始化地图
        mapView?.onCreate(null)
        // The AMap instance is only available after mapView.onCreate has run.
        aMap = mapView?.map

        // 定位按钮
        ivLocation?.setOnClickListener {
            requestLocationPermissionAndLocate()
        }

        // 初始化地图管理器
        mapLocationManager = MapLocationManager(this, lifecycleScope)
        // The manager is set up only when the map exists. Because aMap comes from mapView?.map, a
        // non-null aMap means mapView was non-null.
        aMap?.let { map ->
            mapLocationManager?.init(mapView!!, map)
            mapLocationManager?.setOnLocationChangeListener(this@LocationPickerActivity)

            // 设置地图加载完成监听器
            map.setOnMapLoadedListener {
                // The sendLocation check reads this flag.
                isMapLoaded = true
                Timber.d("地图加载完成")
            }
        }

        // 初始化底部面板
        initBottomSheet()
    }

    /**
     * Runs after initView, so mapLocationManager already exists when the permission result moves
     * the map.
     */
    override fun initData() {
        // 自动触发GPS定位（不显示加载）
        requestLocationPermissionAndLocate()
    }

    /**
     * 初始化底部可拖拽面板
     */
    private fun initBottomSheet() {
        // Without both the sheet and the panel, the list, the search box and the adapter are never
        // set up.
        val sheet = bottomSheet ?: return
        val panel = dragPanel ?: return

        // 计算面板高度：初始及展开60%，折叠30%
        val screenHeight = resources.displayMetrics.heightPixels
        // For example, with a screen height of 2000 px the panel opens at 1200 px and collapses to
        // 600 px.
        val initialHeight = (screenHeight * 0.6f).toInt()
        val collapsedHeight = (screenHeight * 0.3f).toInt()

        // 设置面板高度
        val layoutParams = sheet.layoutParams
        layoutParams.height = initialHeight  // 直接设置为初始高度
        sheet.layoutParams = layoutParams

        // 设置可拖拽状态
        panel.setPanelHeights(collapsedHeight, initialHeight)

        // 点击拖拽指示器切换展开/折叠
        dragIndicator?.setOnClickListener {
            panel.togglePanel()
        }

        // 初始化列表适配器
        locationAdapter = LocationAdapter { poiItem ->
            // 点击列表项，移动地图到该位置
            val latLng = LatLng(poiItem.latLonPoint.latitude, poiItem.latLonPoint.longitude)
            // Moves the map to the tapped POI. Null POI fields fall back to the previous current*
            // values, except the title, which falls back to "".
            mapLocationManager?.moveToLocation(latLng, true)
            currentLatLng = latLng
            currentLocationName = poiItem.title ?: ""
            currentLocationAddress = buildAddress(poiItem)
            currentProvince = poiItem.provinceName ?: currentProvince
            currentCity = poiItem.cityName ?: currentCity
            currentDistrict = poiItem.adName ?: currentDistrict
            val currentSnippet = poiItem.snippet ?: currentDetailAddress
            currentDetailAddress = currentSnippet

            // The selection is copied from the current* values. The flag is set so that the map
            // update caused by the move does not clear this selection.
            selectedLatLng = latLng
            selectedLocationName = currentLocationName
            selectedLocationAddress = currentLocationAddress
            selectedProvince = currentProvince
            selectedCity = currentCity
            selectedDistrict = currentDistrict
            selectedDetailAddress = currentDetailAddress
            keepSelectionForUpdate = true
            locationAdapter?.selectItem(poiItem)
            updateSendEnabled(true)
        }

        // The panel gets the RecyclerView as its scrollable child, so list scrolling and panel
        // dragging can be told apart.
        rvLocations?.layoutManager = LinearLayoutManager(this)
        rvLocations?.adapter = locationAdapter

        // 设置可滚动视图
        panel.setScrollableView(rvLocations)

        // 搜索框事件
        etSearch?.addTextChangedListener(object : android.text.TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: android.text.Editable?) {
                // A search runs on every edit, including edits that leave the box empty or
                // whitespace only.
                val keyword = s.toString().trim()
                mapLocationManager?.searchPOI(keyword)
            }
        })

        // 搜索框回车键事件
        etSearch?.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH) {
                val keyword = etSearch?.text.toString().trim()
                mapLocationManager?.searchPOI(keyword)
                // 清除焦点
                etSearch?.clearFocus()
                // Returning true consumes the search action; any other IME action is left to the
                // default handling.
                true
            } else {
                false
            }
        }

        // 初始状态清除搜索框焦点，避免进入页面时自动弹出键盘
        sheet.isFocusableInTouchMode = true
        // The sheet takes focus first so the search box does not hold it at startup. The
        // clearFocus call is posted so it runs after the current layout pass.
        sheet.requestFocus()
        etSearch?.post {
            etSearch?.clearFocus()
        }
    }

    /**
     * 更新发送按钮状态
     */
    private fun updateSendEnabled(enabled: Boolean) {
        // Does nothing when the activity has no title bar.
        val titleBar = acquireTitleBar() ?: return

        // 使用 setEnabled 和改变图标颜色
        val rightView = titleBar.rightView
        // The enabled state controls whether the view accepts taps, and the icon shows gray for
        // disabled and green for enabled.
        rightView?.isEnabled = enabled

        // 更新图标颜色（灰色/绿色）
        if (enabled) {
            titleBar.setRightIcon(resources.getDrawable(R.drawable.navbar_confirm_btn_green))
        } else {
            titleBar.setRightIcon(resources.getDrawable(R.drawable.navbar_confirm_btn_gray))
        }
    }

    /**
     * 清除选中状态
     */
    private fun clearSelection() {
        // Only the selected* fields and the list highlight are reset. The current* fields keep the
        // last map state.
        selectedLatLng = null
        selectedLocationName = ""
        selectedLocationAddress = ""
        selectedProvince = ""
        selectedCity = ""
        selectedDistrict = ""
        selectedDetailAddress = ""
        locationAdapter?.clearSelection()
        updateSendEnabled(false)
    }

    /**
     * 构建完整地址
     */
    private fun buildAddress(poiItem: PoiItem): String {
        // Joins the non-empty parts with spaces, and skips the city when it equals the province.
        // For example, province "Beijing", city "Beijing" and snippet "S" give "Beijing S".
        val parts = mutableListOf<String>()
        if (!poiItem.provinceName.isNullOrEmpty()) {
            parts.add(poiItem.provinceName)
        }
        if (!poiItem.cityName.isNullOrEmpty() && poiItem.cityName != poiItem.provinceName) {
            parts.add(poiItem.cityName)
        }
        if (!poiItem.snippet.isNullOrEmpty()) {
            parts.add(poiItem.snippet)
        }
        return parts.joinToString(" ")
    }

    /**
     * 请求定位权限并开始定位
     */
    private fun requestLocationPermissionAndLocate() {
        // Asks for fine and coarse location together. Starting location needs an empty denied
        // list, so both permissions must be granted.
        XXPermissions.with(this)
            .permission(PermissionLists.getAccessFineLocationPermission())
            .permission(PermissionLists.getAccessCoarseLocationPermission())
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    startLocation()
                } else {
                    toast("需要位置权限才能使用此功能")
                    // 移动到默认位置（北京）
                    val defaultLocation = LatLng(39.90923, 116.397428)
                    mapLocationManager?.moveToLocation(defaultLocation, false)
                }
            }
    }

    /**
     * 开始定位
     */
    private fun startLocation() {
        // Any earlier client is stopped and destroyed first, so repeated taps on the location
        // button keep only one client. The request is one-shot, asks for an address, and times out
        // after 20000 ms.
        try {
            locationClient?.stopLocation()
            locationClient?.onDestroy()
            locationClient = AMapLocationClient(this)
            val option = AMapLocationClientOption()
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            option.isNeedAddress = true
            option.isOnceLocation = true
            option.httpTimeOut = 20000

            locationClient?.setLocationOption(option)
            locationClient?.setLocationListener(object : com.amap.api.location.AMapLocationListener {
                override fun onLocationChanged(location: com.amap.api.location.AMapLocation?) {
                    // An errorCode of 0 marks success. This path only moves the map and does not
                    // set the current* or selected* fields itself.
                    if (location != null && location.errorCode == 0) {
                        val latLng = LatLng(location.latitude, location.longitude)
                        mapLocationManager?.moveToLocation(latLng, false)
                        Timber.d("定位成功: $latLng")
                    } else {
                        Timber.e("定位失败: ${location?.errorInfo}")
                        toast("定位失败")
                    }
                }
            })

            locationClient?.startLocation()
        } catch (e: Exception) {
            // Exceptions thrown while creating or configuring the client land here and are treated
            // the same as a failed fix.
            Timber.e(e, "定位异常")
            toast("定位失败")
        }
    }

    // ========== 地图监听器回调 ==========

    override fun onLocationChanged(
        latLng: LatLng,
        address: String,
        pois: List<PoiItem>,
        province: String,
        city: String,
        district: String,
        detailAddress: String
    ) {
        // 更新当前位置信息
        currentLatLng = latLng
        // Unlike a list tap, this callback updates the current* fields only. The selected* fields
        // change only through clearSelection below.
        currentLocationAddress = address
        currentProvince = province
        currentCity = city
        currentDistrict = district
        currentDetailAddress = detailAddress

        // 提取位置名称（第一个POI名称，否则为"当前位置"）
        currentLocationName = if (pois.isNotEmpty()) {
            // The first POI's title is used as the name, for example "Cafe" when pois[0] is titled
            // "Cafe". With no POIs, or a null title, the name is "当前位置".
            pois[0].title ?: "当前位置"
        } else {
            "当前位置"
        }

        // 在回调前读取keepSelection状态
        val shouldKeepSelection = keepSelectionForUpdate
        // 重置标志位，确保下次地图变化会清除选中
        keepSelectionForUpdate = false

        // 更新底部列表（传递keepSelection参数）
        locationAdapter?.setData(pois, shouldKeepSelection)

        // 只有在不是从POI选择触发的更新时，才清除选中状态
        if (!shouldKeepSelection) {
            // The selection is cleared when the update did not come from a list tap, for example
            // after a drag or a search, and the send button is disabled again.
            clearSelection()
        }

        Timber.d("位置更新: $latLng, $address, POI数量: ${pois.size}")
    }

    /**
     * Follows the same flag-consuming rule as onLocationChanged but leaves the current* fields
     * unchanged.
     */
    override fun onPOIListUpdated(pois: List<PoiItem>) {
        // 在回调前读取keepSelection状态
        val shouldKeepSelection = keepSelectionForUpdate
        // 重置标志位
        keepSelectionForUpdate = false

        // 更新POI列表（传递keepSelection参数）
        locationAdapter?.setData(pois, shouldKeepSelection)
        
        // 只有在不是从POI选择触发的更新时，才清除选中状态
        if (!shouldKeepSelection) {
            clearSelection()
        }
        Timber.d("POI列表更新: ${pois.size}个")
    }

    /**
     * The title bar's right icon is the send button.
     */
    override fun onRightClick(titleBar: TitleBar) {
        sendLocation()
    }

    /**
     * 发送位置
     */
    private fun sendLocation() {
        // 检查是否选择了位置
        val latLng = selectedLatLng
        // The button is only enabled after a selection, but this check still guards the !!
        // dereferences in sendLocationResult.
        if (latLng == null) {
            toast("请先选择位置")
            return
        }

        // 检查地图是否加载完成
        if (!isMapLoaded) {
            toast("地图加载中，请稍候...")
            return
        }

        // 显示发送中状态
        showLoadingDialog()

        // With the image flag the result is sent only after the screenshot has been captured and
        // uploaded. Without it, the result is sent at once with an empty URL.
        if (isNeedImage) {
            // 截图 + 上传
            captureMapScreenshot { bitmap ->
                if (bitmap != null) {
                    uploadAndReturn(bitmap)
                } else {
                    hideLoadingDialog()
                    toast("截图失败")
                }
            }
        } else {
            // 直接返回（不截图）
            sendLocationResult("")
        }
    }

    /**
     * 截取地图
     */
    private fun captureMapScreenshot(callback: (Bitmap?) -> Unit) {
        // Only the overload with a status code forwards a result. Any status other than 1 reaches
        // the callback as null, which sendLocation reports as a screenshot failure.
        aMap?.getMapScreenShot(object : AMap.OnMapScreenShotListener {
            override fun onMapScreenShot(bitmap: Bitmap?) {
                // 结果由带状态码的回调处理
            }

            override fun onMapScreenShot(bitmap: Bitmap?, status: Int) {
                // 带状态码的回调
                callback(if (status == 1) bitmap else null) // status=1 表示渲染完成
            }
        })
    }

    /**
     * 上传图片并返回
     */
    private fun uploadAndReturn(bitmap: Bitmap) {
        // The upload runs in lifecycleScope, so destroying the activity cancels the coroutine.
        lifecycleScope.launch {
            try {
                // 压缩并保存
                val file = com.cybeto.caihonglvxing.other.BitmapUtils.compressAndSave(
                    bitmap,
                    cacheDir,
                    800,
                    600,
                    85
                )

                // 上传到七牛
                val imageUrl = try {
                    // Turns the upload's callbacks into a suspending call. The isActive checks
                    // stop a resume after cancellation or after the other listener has already
                    // resumed.
                    suspendCancellableCoroutine<String> { cont ->
                    QiniuUploadManager.uploadImage(
                        context = this@LocationPickerActivity,
                        file = file,
                        folderName = "chat",
                        progressListener = { progress ->
                            Timber.d("上传进度: %.2f%%", progress * 100)
                        },
                        successListener = { url ->
                            if (cont.isActive) cont.resume(url)
                        },
                        failureListener = { error ->
                            if (cont.isActive) cont.resumeWithException(error)
                        }
                    )
                    }
                } finally {
                    // The compressed temp file is deleted whether the upload succeeds, fails or is
                    // cancelled.
                    file.delete() // 删除临时文件
                }

                // The dialog stays visible until sendLocationResult hides it or the catch below
                // does.
                sendLocationResult(imageUrl)
            } catch (e: Exception) {
                // Any failure from compression or upload ends here: the dialog is hidden, a toast
                // is shown, and the activity stays open.
                hideLoadingDialog()
                Timber.e(e, "上传失败")
                toast("上传失败: ${e.message}")
            }
        }
    }

    /**
     * 发送位置结果
     * 
     * address：选中POI的详细地址不为空时使用详细地址，否则使用完整地址
     */
    fun sendLocationResult(imageUrl: String?) {
        // Callers must have checked that selectedLatLng is non-null and pass a non-null imageUrl;
        // "" means no image.
        hideLoadingDialog()

        val intent = Intent()
        intent.putExtra(EXTRA_LOCATION_NAME, selectedLocationName)
        intent.putExtra(EXTRA_LOCATION_ADDRESS, selectedLocationAddress)
        intent.putExtra(EXTRA_LATITUDE, selectedLatLng!!.latitude)
        intent.putExtra(EXTRA_LONGITUDE, selectedLatLng!!.longitude)
        // An empty URL leaves EXTRA_IMAGE_URL out of the Intent, so readers of the result should
        // treat that extra as optional.
        if (imageUrl!!.isNotEmpty()) {
            intent.putExtra(EXTRA_IMAGE_URL, imageUrl)
        }

        // 传递精细地址信息
        intent.putExtra(EXTRA_PROVINCE, selectedProvince)
        intent.putExtra(EXTRA_CITY, selectedCity)
        intent.putExtra(EXTRA_DISTRICT, selectedDistrict)
        
        // address = 详细地址或完整地址
        val finalAddress = if (selectedDetailAddress.isNotBlank()) {
            // For example, a blank detail address with the full address "Beijing S" sends "Beijing
            // S" as EXTRA_ADDRESS.
            selectedDetailAddress
        } else {
            selectedLocationAddress
        }
        
        intent.putExtra(EXTRA_ADDRESS, finalAddress)

        // RESULT_OK is set only here. Backing out of the screen never sets a result.
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    // ========== 生命周期 ==========

    override fun onResume() {
        super.onResume()
        // MapView needs each activity lifecycle event forwarded to it to manage its rendering.
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
        // The manager and the location client are released together with the map view so none of
        // them outlive the activity.
        mapLocationManager?.release()
        locationClient?.stopLocation()
        locationClient?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets MapView store its own state alongside the activity's saved state.
        mapView?.onSaveInstanceState(outState)
    }
}
