// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// There is no search service behind it: the places it knows are those a test puts in [places]
// (none by default). A search with a bound finds the known places within its radius, a keyword
// search those whose title or address holds the keyword; the result (code 1000) reaches the
// listener later on the main thread.
package com.amap.api.services.poisearch

import android.content.Context
import android.location.Location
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
        val bound = bound
        val found = places.filter { place ->
            (query.keyword.isEmpty() || place.title.contains(query.keyword) || place.snippet.contains(query.keyword)) &&
                (bound == null || distance(bound.center, place.latLonPoint) <= bound.radiusInMeters)
        }.take(query.pageSize)
        handler.post { listener?.onPoiSearched(PoiResult(found), CODE_OK) }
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

    companion object {
        private const val CODE_OK = 1000

        /** The places the search service knows. */
        @JvmStatic
        val places: MutableList<PoiItem> = mutableListOf()

        private fun distance(a: LatLonPoint, b: LatLonPoint): Double {
            val result = FloatArray(1)
            Location.distanceBetween(a.latitude, a.longitude, b.latitude, b.longitude, result)
            return result[0].toDouble()
        }
    }
}
