/*
 * Gathers the content, media, location, size, tag and activity fields of a new post for the
 * "post/create" endpoint. Every field starts null and each chained setter accepts null, so a
 * caller fills only what applies and can clear a value again. build() signs the request, so all
 * setters belong before it.
 */
package com.cybeto.caihonglvxing.http.api.dynamic

import com.cybeto.caihonglvxing.http.api.BaseSignedApi

class CreatePostApi : BaseSignedApi() {
    private var content: String? = null
    private var visibility: Int? = null
    private var video_url: String? = null
    private var cover_url: String? = null
    private var image_url_arr: List<String>? = null
    private var province: String? = null
    private var city: String? = null
    private var district: String? = null
    private var address: String? = null
    /**
     * Coordinates are kept as strings, so callers format the numbers themselves before passing
     * them to setLon and setLat.
     */
    private var lon: String? = null
    private var lat: String? = null
    private var location_visibility: Int? = null
    private var image_width: Int? = null
    private var image_height: Int? = null
    private var video_duration: Int? = null
    private var tags: List<Int>? = null
    private var activity_id: String? = null

    override fun getApi(): String = "post/create"

    fun setContent(content: String?) = apply { this.content = content }
    fun setImageUrlArr(imageUrlArr: List<String>?) = apply { this.image_url_arr = imageUrlArr }
    /**
     * Setter names differ from the fields here: setVideoCover fills cover_url and setVideo fills
     * video_url.
     */
    fun setVideoCover(videoCover: String?) = apply { this.cover_url = videoCover }
    fun setVideo(video: String?) = apply { this.video_url = video }

    fun setVisibility(visibility: Int?) = apply { this.visibility = visibility }
    fun setProvince(province: String?) = apply { this.province = province }
    fun setCity(city: String?) = apply { this.city = city }
    fun setDistrict(district: String?) = apply { this.district = district }
    fun setAddress(address: String?) = apply { this.address = address }
    fun setLon(lon: String?) = apply { this.lon = lon }
    fun setLat(lat: String?) = apply { this.lat = lat }
    /**
     * Despite its parameter name, this writes location_visibility, not the visibility field that
     * setVisibility sets.
     */
    fun setLocationVisibility(visibility: Int?) = apply { this.location_visibility = visibility }
    fun setImageWidth(width: Int?) = apply { this.image_width = width }
    fun setImageHeight(height: Int?) = apply { this.image_height = height }
    fun setVideoDuration(duration: Int?) = apply { this.video_duration = duration }
    fun setTags(tags: List<Int>?) = apply { this.tags = tags }
    fun setActivityId(activityId: String?) = apply { this.activity_id = activityId }

    /**
     * Signs the fields as they stand at this call and returns the same instance.
     */
    fun build(): CreatePostApi {
        generateSignature()
        return this
    }
}
