/*
 * Lets the user edit a gathering time and meeting place, then hands them back to the activity that
 * launched it. The caller opens it through start, and initData copies the launch extras into the
 * fields and views. The time picker and the location picker result then overwrite those same
 * fields. saveAndFinish checks the values and returns them in an Intent keyed by the RESULT_KEY
 * constants. The detailed address is never kept in a field; it is read from the EditText only when
 * prefilling, updating and saving.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.activity.common.LocationPickerActivity
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

/**
 * 编辑活动时间页面
 */
class EditActivityTimeActivity : AppActivity() {

    companion object {
        /** 结果Intent中的键 */
        const val RESULT_KEY_GATHERING_TIME = "result_gathering_time"
        /**
         * Result keys differ from the launch keys, so a caller reading the returned Intent must
         * use these constants, not the launch names.
         */
        const val RESULT_KEY_PROVINCE = "result_province"
        const val RESULT_KEY_CITY = "result_city"
        const val RESULT_KEY_DISTRICT = "result_district"
        const val RESULT_KEY_ADDRESS = "result_address"
        const val RESULT_KEY_LATITUDE = "result_latitude"
        const val RESULT_KEY_LONGITUDE = "result_longitude"

        /** 启动参数Intent中的键 */
        private const val INTENT_KEY_GATHERING_TIME = "gathering_time"
        /**
         * Private, so the only way to fill these extras is start.
         */
        private const val INTENT_KEY_PROVINCE = "province"
        private const val INTENT_KEY_CITY = "city"
        private const val INTENT_KEY_DISTRICT = "district"
        private const val INTENT_KEY_ADDRESS = "address"
        private const val INTENT_KEY_LATITUDE = "latitude"
        private const val INTENT_KEY_LONGITUDE = "longitude"

        /** 位置选择请求码 */
        private const val REQUEST_CODE_LOCATION = 1001

        /**
         * 启动编辑活动时间Activity
         */
        fun start(
            context: Activity,
            requestCode: Int,
            gatheringTime: String = "",
            province: String = "",
            city: String = "",
            district: String = "",
            address: String = "",
            latitude: Double? = null,
            longitude: Double? = null
        ) {
            // Coordinates are added only when non-null, which lets initData use hasExtra to tell a
            // missing coordinate from a supplied one.
            val intent = Intent(context, EditActivityTimeActivity::class.java).apply {
                putExtra(INTENT_KEY_GATHERING_TIME, gatheringTime)
                putExtra(INTENT_KEY_PROVINCE, province)
                putExtra(INTENT_KEY_CITY, city)
                putExtra(INTENT_KEY_DISTRICT, district)
                putExtra(INTENT_KEY_ADDRESS, address)
                latitude?.let { putExtra(INTENT_KEY_LATITUDE, it) }
                longitude?.let { putExtra(INTENT_KEY_LONGITUDE, it) }
            }
            context.startActivityForResult(intent, requestCode)
        }
    }

    /**
     * Looked up lazily on first access and nullable, so every use goes through ?. and a missing
     * view is silently skipped.
     */
    private val llSelectTime: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_select_time) }
    private val tvTime: TextView? by lazy { findViewById<TextView>(R.id.tv_time) }
    private val llSelectLocation: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_select_location) }
    private val tvLocation: TextView? by lazy { findViewById<TextView>(R.id.tv_location) }
    private val etAddress: EditText? by lazy { findViewById<EditText>(R.id.et_address) }
    private val llSelectMap: LinearLayout? by lazy { findViewById<LinearLayout>(R.id.ll_select_map) }
    private val tvCoordinates: TextView? by lazy { findViewById<TextView>(R.id.tv_coordinates) }

    /**
     * Empty means no time chosen yet, and saveAndFinish refuses to return until it is set.
     */
    private var gatheringTime: String = ""
    private var province: String = ""
    private var city: String = ""
    private var district: String = ""
    /**
     * Null means no marked position; latitude and longitude are set and cleared independently.
     */
    private var latitude: Double? = null
    private var longitude: Double? = null

    override fun getLayoutId(): Int = R.layout.activity_edit_activity_time

    override fun initView() {
        // Clicks on these ids are routed to onClick.
        setOnClickListener(
            R.id.ll_select_time,
            R.id.ll_select_location,
            R.id.ll_select_map,
            R.id.btn_save
        )

        // Going back here finishes without calling setResult, so the caller receives a cancelled
        // result and no data.
        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) {
                finish()
            }

            override fun onTitleClick(titleBar: TitleBar) {}
        })
    }

    override fun initData() {
        // 接收传递的参数
        gatheringTime = getString(INTENT_KEY_GATHERING_TIME) ?: ""
        province = getString(INTENT_KEY_PROVINCE) ?: ""
        city = getString(INTENT_KEY_CITY) ?: ""
        district = getString(INTENT_KEY_DISTRICT) ?: ""
        val address = getString(INTENT_KEY_ADDRESS) ?: ""
        
        // 接收经纬度参数
        if (intent.hasExtra(INTENT_KEY_LATITUDE)) {
            // Guarded by hasExtra so an absent coordinate stays null instead of taking whatever
            // getDouble returns for a missing key.
            latitude = getDouble(INTENT_KEY_LATITUDE)
        }
        if (intent.hasExtra(INTENT_KEY_LONGITUDE)) {
            longitude = getDouble(INTENT_KEY_LONGITUDE)
        }

        // 回显数据
        if (gatheringTime.isNotEmpty()) {
            tvTime?.text = gatheringTime
        }
        if (province.isNotEmpty()) {
            // Joined with spaces even when parts are empty, e.g. a province alone with empty city
            // and district still gets two trailing spaces.
            tvLocation?.text = "$province $city $district"
        }
        // Set unconditionally, so an empty launch address leaves the field blank.
        etAddress?.setText(address)
        
        // 回显经纬度
        if (latitude != null && longitude != null) {
            // Shown only when both coordinates arrived; otherwise the layout's own text stays.
            tvCoordinates?.text = "已标记位置"
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.ll_select_time -> {
                showTimePicker()
            }

            // Both rows open the same location picker.
            R.id.ll_select_location,
            R.id.ll_select_map -> {
                selectLocation()
            }

            R.id.btn_save -> {
                saveAndFinish()
            }
        }
    }

    /**
     * 显示时间选择器
     */
    private fun showTimePicker() {
        // Now is both the initial selection and the lower bound of the range, so earlier times
        // cannot be picked; no end bound is passed.
        val selectedDate = Calendar.getInstance()
        
        // setType below enables year, month, day, hour and minute but not seconds, matching the
        // minute-precision pattern that fills gatheringTime and the time label.
        val pvTime = TimePickerBuilder(this) { date, view ->
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault())
            gatheringTime = sdf.format(date)
            tvTime?.text = gatheringTime
        }
            .setType(booleanArrayOf(true, true, true, true, true, false))
            .setTitleText("选择集合时间")
            .setSubmitText("确定")
            .setCancelText("取消")
            .setDate(selectedDate)
            .setRangDate(selectedDate, null)
            .build()
        
        pvTime.show()
    }

    /**
     * 选择集合地点
     */
    private fun selectLocation() {
        LocationPickerActivity.start(this, REQUEST_CODE_LOCATION, false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        
        // A cancelled pick or a null Intent leaves every previous value untouched.
        if (resultCode == Activity.RESULT_OK && data != null) {
            when (requestCode) {
                REQUEST_CODE_LOCATION -> {
                    // 获取选择的位置信息
                    province = data.getStringExtra("province") ?: ""
                    city = data.getStringExtra("city") ?: ""
                    district = data.getStringExtra("district") ?: ""
                    val address = data.getStringExtra("address") ?: ""
                    // 接收经纬度，0 视为未选择
                    val lat = data.getDoubleExtra("latitude", 0.0)
                    val lng = data.getDoubleExtra("longitude", 0.0)
                    // Each axis is tested on its own: a pick with latitude 0.0 and longitude 116.4
                    // stores latitude null and keeps the longitude. The label then stays unchanged
                    // and only the longitude is returned on save.
                    latitude = if (lat != 0.0) lat else null
                    longitude = if (lng != 0.0) lng else null
                    
                    // 更新显示
                    if (province.isNotEmpty()) {
                        tvLocation?.text = "$province $city $district"
                    }
                    // An empty address from the picker does not wipe text the user already typed.
                    if (address.isNotEmpty()) {
                        etAddress?.setText(address)
                    }
                    // The label is only ever set here, never reset, so it can still read as marked
                    // after the coordinates become null.
                    if (latitude != null && longitude != null) {
                        tvCoordinates?.text = "已标记位置"
                    }
                }
            }
        }
    }

    /**
     * 保存并返回
     */
    private fun saveAndFinish() {
        // Trimmed, so an address of only spaces fails the check below.
        val address = etAddress?.text?.toString()?.trim() ?: ""

        // 校验集合时间
        if (gatheringTime.isEmpty()) {
            toast("请选择集合时间")
            return
        }
        // 校验集合地点
        if (province.isEmpty()) {
            toast("请选择集合地点")
            return
        }
        // 校验详细地址
        if (address.isEmpty()) {
            toast("请输入详细地址")
            return
        }

        // 返回结果
        val resultIntent = Intent().apply {
            putExtra(RESULT_KEY_GATHERING_TIME, gatheringTime)
            putExtra(RESULT_KEY_PROVINCE, province)
            putExtra(RESULT_KEY_CITY, city)
            putExtra(RESULT_KEY_DISTRICT, district)
            putExtra(RESULT_KEY_ADDRESS, address)
            // 传递经纬度数据
            latitude?.let { putExtra(RESULT_KEY_LATITUDE, it) }
            longitude?.let { putExtra(RESULT_KEY_LONGITUDE, it) }
        }
        // setResult must come before finish for the caller to receive this Intent.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }
}
