/*
 * Shows one destination on an AMap map, keeps a live distance label updated from the device's
 * position, and hands route planning to an external map app or a web page. start packs the name,
 * address and coordinates into the Intent, and initView reads them back, draws the marker and
 * turns on the map's own-position layer. initData then asks for location permission. Only when
 * nothing is denied does it start a repeating location client, whose callbacks feed
 * updateDistance. The MapView receives the Activity lifecycle calls, and onDestroy releases both
 * the MapView and the location client.
 */
package com.cybeto.caihonglvxing.ui.activity.common

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.MarkerOptions
import com.amap.api.maps.model.MyLocationStyle
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.permissions.XXPermissions
import com.hjq.permissions.permission.PermissionLists
import timber.log.Timber

/**
 * 位置地图Activity
 * 显示目标位置在地图上的位置，支持定位和导航
 */
class LocationMapActivity : AppActivity() {

    /**
     * Keys shared by start and initView; a missing extra reads back as an empty string or as 0.0.
     */
    companion object {
        private const val EXTRA_LOCATION_NAME = "location_name"
        private const val EXTRA_LOCATION_ADDRESS = "location_address"
        private const val EXTRA_LATITUDE = "latitude"
        private const val EXTRA_LONGITUDE = "longitude"

        /**
         * Latitude and longitude are degrees, stored as Double extras that initView reads with
         * getDouble.
         */
        fun start(
            context: Context,
            locationName: String,
            locationAddress: String,
            latitude: Double,
            longitude: Double
        ) {
            val intent = Intent(context, LocationMapActivity::class.java)
            intent.putExtra(EXTRA_LOCATION_NAME, locationName)
            intent.putExtra(EXTRA_LOCATION_ADDRESS, locationAddress)
            intent.putExtra(EXTRA_LATITUDE, latitude)
            intent.putExtra(EXTRA_LONGITUDE, longitude)
            context.startActivity(intent)
        }
    }

    private val mapView: MapView? by lazyFindViewById(R.id.map_view)
    private val tvLocationName: TextView? by lazyFindViewById(R.id.tv_location_name)
    private val tvLocationAddress: TextView? by lazyFindViewById(R.id.tv_location_address)
    private val tvDistance: TextView? by lazyFindViewById(R.id.tv_distance)
    private val btnNavigation: View? by lazyFindViewById(R.id.btn_navigation)

    /**
     * Set from mapView in initView; if the view is absent it stays null and all map drawing is
     * skipped.
     */
    private var aMap: AMap? = null
    private var locationClient: AMapLocationClient? = null
    /**
     * Latest good fix from locationClient, overwritten on each callback; it stays null until the
     * first fix, so the distance label stays hidden until then.
     */
    private var currentLocation: AMapLocation? = null

    private var locationName: String = ""
    private var locationAddress: String = ""
    private var targetLatLng: LatLng? = null

    override fun getLayoutId(): Int {
        return R.layout.activity_location_map
    }

    override fun initView() {
        // 获取传入的数据
        locationName = getString(EXTRA_LOCATION_NAME) ?: ""
        locationAddress = getString(EXTRA_LOCATION_ADDRESS) ?: ""
        // Missing coordinate extras fall back to 0.0, so the marker and the distance use latitude
        // 0, longitude 0.
        val latitude = getDouble(EXTRA_LATITUDE, 0.0)
        val longitude = getDouble(EXTRA_LONGITUDE, 0.0)

        // 设置目标位置
        targetLatLng = LatLng(latitude, longitude)

        tvLocationName?.text = locationName
        tvLocationAddress?.text = locationAddress

        // 初始化地图
        mapView?.onCreate(null)
        // The map object is read only after the MapView has received onCreate, so these two steps
        // must stay in this order.
        aMap = mapView?.map

        aMap?.let { map ->
            // 设置地图中心点
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(targetLatLng, 16f))

            // 添加目标位置标记
            val markerOptions = MarkerOptions()
                .position(targetLatLng)
                .title(locationName)
                .snippet(locationAddress)
                .icon(BitmapDescriptorFactory.defaultMarker(210f))
            // The camera is centred on the target at zoom 16, and the marker's info window shows
            // the name as title and the address as snippet.
            map.addMarker(markerOptions)

            // 显示当前位置
            val myLocationStyle = MyLocationStyle()
            // This built-in layer draws the user's position on its own; the distance label is fed
            // only by locationClient, not by this layer.
            myLocationStyle.myLocationType(5)
            myLocationStyle.interval(2000)
            myLocationStyle.showMyLocation(true)
            map.myLocationStyle = myLocationStyle
            map.isMyLocationEnabled = true

            // 设置地图UI设置
            map.uiSettings.apply {
                // Built-in controls are hidden, so the screen offers no on-map zoom, scale,
                // compass or my-location button.
                isZoomControlsEnabled = false
                isMyLocationButtonEnabled = false
                isScaleControlsEnabled = false
                isCompassEnabled = false
            }
        }

        // 导航按钮点击事件
        btnNavigation?.setOnClickListener {
            // Navigation needs only targetLatLng and locationName, so it works even when location
            // permission is refused.
            startNavigation()
        }
    }

    override fun initData() {
        requestLocationPermissionAndLocate()
    }

    /**
     * Fine and coarse location are requested together, and deniedList is empty only when both are
     * granted; a partial grant only logs and leaves the distance hidden.
     */
    private fun requestLocationPermissionAndLocate() {
        XXPermissions.with(this)
            .permission(PermissionLists.getAccessFineLocationPermission())
            .permission(PermissionLists.getAccessCoarseLocationPermission())
            .request { _, deniedList ->
                if (deniedList.isEmpty()) {
                    startLocation()
                } else {
                    Timber.d("位置权限被拒绝")
                }
            }
    }

    /**
     * The client is created, configured and given its listener before startLocation is called; any
     * exception is logged and the screen carries on with no distance shown.
     */
    private fun startLocation() {
        try {
            // 初始化定位客户端
            locationClient = AMapLocationClient(this)

            // 设置定位参数
            val option = AMapLocationClientOption()
            option.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
            option.isNeedAddress = false
            // With isOnceLocation false, the client keeps delivering fixes every 2000 ms until
            // stopLocation in onDestroy; httpTimeOut is also in milliseconds.
            option.isOnceLocation = false
            option.interval = 2000 // 每2秒更新一次位置
            option.httpTimeOut = 20000

            // 设置定位参数
            locationClient?.setLocationOption(option)

            // 设置定位回调
            locationClient?.setLocationListener(object : AMapLocationListener {
                override fun onLocationChanged(location: AMapLocation?) {
                    // A non-zero errorCode marks a failed fix, which is dropped, so the last good
                    // location and label stay as they were.
                    if (location != null && location.errorCode == 0) {
                        currentLocation = location
                        updateDistance()
                    }
                }
            })

            // 开始定位
            locationClient?.startLocation()

        } catch (e: Exception) {
            Timber.e(e, "定位异常")
        }
    }

    /**
     * Runs on every good fix and returns quietly if either endpoint is unknown.
     */
    private fun updateDistance() {
        val current = currentLocation ?: return
        val target = targetLatLng ?: return

        // 计算距离
        val distance = calculateDistance(
            current.latitude,
            current.longitude,
            target.latitude,
            target.longitude
        )

        // Under 1000 m the metres are truncated, so 850.7 shows 距你 850米; from 1000 m up it shows
        // kilometres to one decimal, so 1234 m shows 距你 1.2千米.
        val distanceText = if (distance < 1000) {
            "距你 ${distance.toInt()}米"
        } else {
            "距你 ${String.format("%.1f", distance / 1000)}千米"
        }

        tvDistance?.text = distanceText
        // The label becomes visible only here, after the first good fix.
        tvDistance?.visibility = View.VISIBLE
    }

    /**
     * 计算两点之间的距离（Haversine公式）
     * @return 距离（米）
     */
    private fun calculateDistance(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
        val R = 6371000.0 // 地球半径（米）
        val dLat = Math.toRadians(lat2 - lat1)
        val dLon = Math.toRadians(lon2 - lon1)

        // Example: two points 0.01° of latitude apart on one meridian give dLat ≈ 0.0001745 rad
        // and a ≈ 7.6e-9, so c ≈ 0.0001745 and the result ≈ 1112 m on a sphere of radius R.
        val a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
                Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) *
                Math.sin(dLon / 2) * Math.sin(dLon / 2)

        val c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a))

        return R * c
    }

    /**
     * It first tries an explicit Intent to the package com.autonavi.minimap; if no activity
     * resolves that Intent, it opens a web URL instead.
     */
    private fun startNavigation() {
        val target = targetLatLng ?: return

        // 尝试使用高德地图导航
        try {
            // 构建导航URI
            val uri = Uri.parse(
                "amapuri://route/plan/?" +
                        "sourceApplication=彩虹侣行" +
                        "&dlat=${target.latitude}" +
                        "&dlon=${target.longitude}" +
                        "&dname=${Uri.encode(locationName)}" +
                        "&dev=0" +
                        "&t=0"
            )

            // The app URI carries latitude and longitude in separate dlat and dlon fields, with
            // the name URL-encoded.
            val intent = Intent(Intent.ACTION_VIEW, uri)
            intent.setPackage("com.autonavi.minimap")

            if (intent.resolveActivity(packageManager) != null) {
                startActivity(intent)
            } else {
                // 如果高德地图未安装，尝试使用 uri 链接
                val webUri = Uri.parse(
                    "https://uri.amap.com/navigation?" +
                            "to=${target.longitude},${target.latitude},${Uri.encode(locationName)}" +
                            "&mode=car" +
                            "&src=彩虹侣行"
                )
                // The web URL's to parameter puts longitude before latitude, the reverse of the
                // app URI's order.
                val webIntent = Intent(Intent.ACTION_VIEW, webUri)
                startActivity(webIntent)
            }
        } catch (e: Exception) {
            // Catches failures such as startActivity finding no handler for the web Intent; the
            // user gets a toast instead of a crash.
            Timber.e(e, "打开导航失败")
            toast("打开导航失败")
        }
    }

    override fun onResume() {
        super.onResume()
        // The MapView is forwarded each lifecycle call of this Activity.
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView?.onDestroy()
        // Stops the repeating location callbacks and frees the client; if permission was denied or
        // creation failed, locationClient is null and these calls do nothing.
        locationClient?.stopLocation()
        locationClient?.onDestroy()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Lets the MapView save its own state into the same Bundle.
        mapView?.onSaveInstanceState(outState)
    }
}
