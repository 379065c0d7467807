// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// There is no search service behind it: every search reports an empty result (code 1000) to the
// listener, later on the main thread.
package com.amap.api.services.poisearch

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem

class PoiSearch(context: Context, private val query: Query) {

    private val handler = Handler(Looper.getMainLooper())
    private var bound: SearchBound? = null
    private var listener: OnPoiSearchListener? = null

    fun setBound(bound: SearchBound) {
        this.bound = bound
    }

    fun setOnPoiSearchListener(listener: OnPoiSearchListener?) {
        this.listener = listener
    }

    fun searchPOIAsyn() {
        handler.post { listener?.onPoiSearched(PoiResult(emptyList()), CODE_OK) }
    }

    class Query(val keyword: String, val type: String, val city: String) {
        var pageSize: Int = 20
        var pageNum: Int = 1
    }

    class SearchBound(val center: LatLonPoint, val radiusInMeters: Int)

    interface OnPoiSearchListener {
        fun onPoiSearched(result: PoiResult?, rCode: Int)
        fun onPoiItemSearched(poiItem: PoiItem?, rCode: Int)
    }

    private companion object {
        const val CODE_OK = 1000
    }
}
