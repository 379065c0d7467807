/*
 * Keeps an AMap view's center point resolved into an address and nearby places, and runs debounced
 * keyword place searches. init wires the camera, load and geocoder listeners, and most other calls
 * do nothing until it has run. When a user-driven camera move settles, a coroutine on the given
 * scope waits 500 ms, then starts an async reverse geocode and an async 1000 m nearby search,
 * whose results go to the one registered OnLocationChangeListener. moveToLocation sets
 * isProgrammaticMove so the camera move it causes skips that lookup, and release cancels pending
 * jobs and detaches the listeners.
 */
package com.cybeto.caihonglvxing.manager

import android.content.Context
import androidx.lifecycle.LifecycleCoroutineScope
import com.amap.api.maps.AMap
import com.amap.api.maps.CameraUpdateFactory
import com.amap.api.maps.MapView
import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.LatLng
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.geocoder.GeocodeResult
import com.amap.api.services.geocoder.GeocodeSearch
import com.amap.api.services.geocoder.RegeocodeAddress
import com.amap.api.services.geocoder.RegeocodeQuery
import com.amap.api.services.geocoder.RegeocodeResult
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * 地图定位服务管理器
 * 提供逆地理编码、POI搜索、防抖等功能
 */
class MapLocationManager(
    private val context: Context,
    private val lifecycleScope: androidx.lifecycle.LifecycleCoroutineScope
) {
    
    /**
     * Null until init and again after release; while it is null, moveToLocation does nothing and
     * getCurrentCenter returns null.
     */
    private var aMap: AMap? = null
    private var geocodeSearch: GeocodeSearch? = null
    /**
     * Shared by nearby and keyword searches; every search builds a new instance and overwrites
     * this one, so release detaches only the listener of the most recent search.
     */
    private var poiSearch: PoiSearch? = null
    /**
     * Each job holds a pending debounced coroutine so a newer request can cancel it; geocodeJob
     * serves camera moves and searchJob serves keyword searches.
     */
    private var geocodeJob: Job? = null
    private var searchJob: Job? = null
    private var isProgrammaticMove = false  // 标记是否是程序移动
    private var isMapLoaded = false  // 标记地图是否加载完成
    
    // 回调接口
    private var onLocationChangeListener: OnLocationChangeListener? = null
    
    interface OnLocationChangeListener {
        /**
         * Called from the reverse-geocode callback with the queried center, the joined address,
         * the regeocode POIs and the address parts, using empty strings for missing parts.
         */
        fun onLocationChanged(
            latLng: LatLng,
            address: String,
            pois: List<PoiItem>,
            province: String,
            city: String,
            district: String,
            detailAddress: String
        )
        /**
         * Called from both the nearby search and the keyword search, so after one camera move the
         * receiver gets a POI list here as well as the one inside onLocationChanged.
         */
        fun onPOIListUpdated(pois: List<PoiItem>)
    }
    
    /**
     * 初始化地图
     */
    fun init(mapView: MapView, map: AMap) {
        this.aMap = map
        
        // 配置地图
        map.uiSettings?.apply {
            isZoomControlsEnabled = false
            isScaleControlsEnabled = true
            isMyLocationButtonEnabled = false
            isRotateGesturesEnabled = false
            isTiltGesturesEnabled = false
        }
        
        // 地图加载完成回调
        map.setOnMapLoadedListener {
            isMapLoaded = true
            Timber.d("地图加载完成")
        }
        
        // 监听相机变化（防抖处理）
        map.setOnCameraChangeListener(object : AMap.OnCameraChangeListener {
            // Nothing happens while the camera is still moving; only the settled position is
            // looked up.
            override fun onCameraChange(position: CameraPosition) {}
            
            override fun onCameraChangeFinish(position: CameraPosition) {
                // 如果是程序移动，跳过回调
                if (isProgrammaticMove) {
                    isProgrammaticMove = false
                    return
                }
                
                val target = position.target
                updateLocationWithDebounce(target!!)
            }
        })
        
        // 初始化地理编码
        geocodeSearch = GeocodeSearch(context).apply {
            setOnGeocodeSearchListener(object : GeocodeSearch.OnGeocodeSearchListener {
                override fun onRegeocodeSearched(result: RegeocodeResult?, rCode: Int) {
                    // Results are used only when rCode equals 1000 and a result exists; otherwise
                    // the listener hears nothing for this lookup.
                    if (rCode == 1000 && result != null) {
                        val address = result.regeocodeAddress!!
                        val addressText = buildAddress(address)
                        val poiList = address.pois ?: emptyList()
                        val province = address.province ?: ""
                        val city = address.city ?: ""
                        val district = address.district ?: ""
                        val detailAddress = buildDetailAddress(address)
                        
                        // The position comes from the query point, so the listener receives
                        // exactly the center that was geocoded.
                        onLocationChangeListener?.onLocationChanged(
                            LatLng(result.regeocodeQuery.point.latitude, result.regeocodeQuery.point.longitude),
                            addressText,
                            poiList,
                            province,
                            city,
                            district,
                            detailAddress
                        )
                    }
                }
                
                override fun onGeocodeSearched(result: GeocodeResult?, rCode: Int) {}
            })
        }
    }
    
    /**
     * 构建地址文本
     */
    private fun buildAddress(address: RegeocodeAddress): String {
        // Joins province, city, district and street with no separator, skipping null or empty
        // parts; city is also skipped when it equals province, so province P, city P, district D
        // and street S give PDS.
        val parts = mutableListOf<String>()
        address.province?.let { if (it.isNotEmpty()) parts.add(it) }
        address.city?.let { if (it.isNotEmpty() && it != address.province) parts.add(it) }
        address.district?.let { if (it.isNotEmpty()) parts.add(it) }
        address.streetNumber?.street?.let { if (it.isNotEmpty()) parts.add(it) }
        return parts.joinToString("")
    }
    
    /**
     * 构建详细地址
     */
    private fun buildDetailAddress(address: RegeocodeAddress): String {
        // Township, street, door number, neighborhood and building, joined with no separator;
        // neighborhood and building are skipped when blank, the others only when empty.
        val parts = mutableListOf<String>()
        address.township?.let { if (it.isNotEmpty()) parts.add(it) }
        address.streetNumber?.street?.let { if (it.isNotEmpty()) parts.add(it) }
        address.streetNumber?.number?.let { if (it.isNotEmpty()) parts.add(it) }
        address.neighborhood?.let { if (it.isNotBlank()) parts.add(it) }
        address.building?.let { if (it.isNotBlank()) parts.add(it) }
        return parts.joinToString("")
    }
    
    /**
     * 设置位置变化监听器
     */
    fun setOnLocationChangeListener(listener: OnLocationChangeListener) {
        this.onLocationChangeListener = listener
    }
    
    /**
     * 移动地图到指定位置
     */
    fun moveToLocation(latLng: LatLng, animated: Boolean = true) {
        // Set before the camera call so the finish event this move produces is ignored by the
        // camera listener; the zoom is fixed at 16.
        isProgrammaticMove = true
        aMap?.let { map ->
            val cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 16f)
            if (animated) {
                map.animateCamera(cameraUpdate)
            } else {
                map.moveCamera(cameraUpdate)
            }
        }
    }
    
    /**
     * 防抖更新位置
     */
    private fun updateLocationWithDebounce(latLng: LatLng) {
        // Cancelling the previous job restarts the 500 ms wait, so camera moves settling at 0 ms
        // and 300 ms lead to one lookup, at about 800 ms, for the second position.
        geocodeJob?.cancel()
        geocodeJob = lifecycleScope.launch {
            delay(500) // 500ms 防抖
            reverseGeocode(latLng)
            // 同时搜索周边POI
            searchNearbyPOI(latLng)
        }
    }
    
    /**
     * 逆地理编码
     */
    private fun reverseGeocode(latLng: LatLng) {
        try {
            val latLonPoint = LatLonPoint(latLng.latitude, latLng.longitude)
            // The result arrives later through the listener set in init, not as a return value
            // here.
            val query = RegeocodeQuery(latLonPoint, 200f, GeocodeSearch.AMAP)
            geocodeSearch?.getFromLocationAsyn(query)
            Timber.d("逆地理编码: $latLng")
        } catch (e: Exception) {
            Timber.e(e, "逆地理编码失败")
        }
    }
    
    /**
     * 搜索周边POI
     */
    private fun searchNearbyPOI(latLng: LatLng) {
        try {
            // An empty keyword, category and city together with a circular bound make this a
            // search around the point only, first page of 20 results.
            val query = PoiSearch.Query("", "", "")
            query.pageSize = 20
            query.pageNum = 1
            
            val searchBound = PoiSearch.SearchBound(
                LatLonPoint(latLng.latitude, latLng.longitude),
                1000 // 1000米范围
            )
            
            poiSearch = PoiSearch(context, query).apply {
                setBound(searchBound)
            }
            
            poiSearch?.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    if (rCode == 1000 && result != null) {
                        val poiList = result.pois ?: emptyList()
                        Timber.d("搜索到周边POI: ${poiList.size}个")
                        onLocationChangeListener?.onPOIListUpdated(poiList)
                    }
                }
                
                override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {}
            })
            
            poiSearch?.searchPOIAsyn()
        } catch (e: Exception) {
            Timber.e(e, "搜索周边POI失败")
        }
    }
    
    /**
     * 搜索POI（用于搜索功能）
     */
    fun searchPOI(keyword: String) {
        // A blank keyword cancels any pending keyword search and at once, without the 300 ms wait,
        // reruns the nearby search around the current center so the list goes back to nearby
        // places.
        if (keyword.isBlank()) {
            searchJob?.cancel()
            // 搜索框为空时，重新搜索当前中心点周边
            aMap?.cameraPosition?.target?.let { searchNearbyPOI(it) }
            return
        }
        
        searchJob?.cancel()
        // A call within 300 ms of the previous one cancels the earlier job, so only the last
        // keyword is searched.
        searchJob = lifecycleScope.launch {
            delay(300) // 300ms 防抖
            performPOISearch(keyword)
        }
    }
    
    /**
     * 执行POI搜索
     */
    private fun performPOISearch(keyword: String) {
        try {
            // Keyword search with no category, city or bound, first page of 20 results, delivered
            // through onPOIListUpdated like the nearby list.
            val query = PoiSearch.Query(keyword, "", "").apply {
                pageSize = 20
                pageNum = 1
            }
            
            poiSearch = PoiSearch(context, query).apply {
                setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                    override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                        if (rCode == 1000 && result != null) {
                            val poiList = result.pois ?: emptyList()
                            Timber.d("搜索POI: $keyword, 结果: ${poiList.size}个")
                            onLocationChangeListener?.onPOIListUpdated(poiList)
                        }
                    }
                    
                    override fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int) {}
                })
            }
            
            poiSearch?.searchPOIAsyn()
        } catch (e: Exception) {
            Timber.e(e, "搜索POI失败: $keyword")
        }
    }
    
    /**
     * 获取当前地图中心点
     */
    fun getCurrentCenter(): LatLng? {
        return aMap?.cameraPosition?.target
    }
    
    /**
     * 设置是否为程序移动（用于跳过回调）
     */
    fun setIsProgrammaticMove(isProgrammatic: Boolean) {
        // Lets callers mark a move made outside moveToLocation so its settled camera event skips
        // the lookup.
        isProgrammaticMove = isProgrammatic
    }
    
    /**
     * 检查地图是否加载完成
     */
    fun isMapLoaded(): Boolean = isMapLoaded
    
    /**
     * 释放资源
     */
    fun release() {
        // After this the manager delivers no more callbacks and moveToLocation does nothing; init
        // must run again before reuse.
        geocodeJob?.cancel()
        searchJob?.cancel()
        geocodeSearch?.setOnGeocodeSearchListener(null)
        poiSearch?.setOnPoiSearchListener(null)
        onLocationChangeListener = null
        aMap = null
    }
}
