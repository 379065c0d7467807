/*
 * Lets the user pick a province and a city on two linked picker wheels and saves the pair as their
 * place of residence through UpdateProfileApi. The province wheel's pick listener reloads the city
 * wheel via updateCityList, which also resets the city to the first entry. initView must run
 * before initData, because initData calls updateCityList and that writes the lateinit cityAdapter.
 * Extras from start preselect both wheels. On save, the positions come from the layout managers
 * rather than the index fields, are bounds-checked, and a server success closes the page.
 */
package com.cybeto.caihonglvxing.ui.activity.account

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.app.AppAdapter
import com.cybeto.caihonglvxing.data.ProvinceCityData
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.recycler.PickerLayoutManager
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 *    desc   : 编辑居住地页面
 */
class EditAddressActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_PROVINCE = "province"
        private const val INTENT_KEY_CITY = "city"

        /**
         * A null province or city is not put in the intent, and initData then reads it as an empty
         * string.
         */
        fun start(context: Context, province: String?, city: String?) {
            val intent = Intent(context, EditAddressActivity::class.java)
            province?.let { intent.putExtra(INTENT_KEY_PROVINCE, it) }
            city?.let { intent.putExtra(INTENT_KEY_CITY, it) }
            context.startActivity(intent)
        }
    }

    private val provinceView: RecyclerView? by lazyFindViewById(R.id.rv_province)
    private val cityView: RecyclerView? by lazyFindViewById(R.id.rv_city)
    private val btnSave: View? by lazyFindViewById(R.id.btn_save)

    private lateinit var provinceAdapter: PickerAdapter
    private lateinit var cityAdapter: PickerAdapter
    private lateinit var provinceManager: PickerLayoutManager
    private lateinit var cityManager: PickerLayoutManager

    /**
     * Each entry has a name and a cities list. Row i of the province wheel is provinces[i], which
     * both the pick listener and saveAddress rely on.
     */
    private val provinces = ProvinceCityData.provinces
    private var currentProvinceIndex = 0
    private var currentCityIndex = 0
    private var currentCities = listOf<String>()

    override fun getLayoutId(): Int {
        return R.layout.activity_edit_address
    }

    override fun initView() {
        // 初始化适配器
        provinceAdapter = PickerAdapter(this)
        cityAdapter = PickerAdapter(this)

        // 加载省份数据
        provinceAdapter.data = provinces.map { it.name }.toMutableList()

        // 初始化布局管理器
        provinceManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)
            .setOnPickerListener(object : PickerLayoutManager.OnPickerListener {
                override fun onPicked(recyclerView: RecyclerView, position: Int) {
                    updateCityList(position)
                }
            })
            .build()

        cityManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)
            .build()

        provinceView?.layoutManager = provinceManager
        cityView?.layoutManager = cityManager

        provinceView?.adapter = provinceAdapter
        cityView?.adapter = cityAdapter

        setOnClickListener(btnSave)
    }

    override fun initData() {
        val province = intent.getStringExtra(INTENT_KEY_PROVINCE) ?: ""
        val city = intent.getStringExtra(INTENT_KEY_CITY) ?: ""

        // 找到初始省份索引
        val provinceIndex = provinces.indexOfFirst { it.name == province }
        // Example: a province extra that is not in the list makes indexOfFirst return -1, so the
        // else branch loads the first province's cities without scrolling the province wheel.
        if (provinceIndex >= 0) {
            currentProvinceIndex = provinceIndex
            provinceView?.scrollToPosition(currentProvinceIndex)
            // This must run before the city lookup. It resets currentCityIndex to 0 and scrolls
            // the city wheel to the top, which would otherwise overwrite the preselected city.
            updateCityList(provinceIndex)
            
            // 找到初始城市索引
            if (city.isNotEmpty()) {
                // Searches only the cities just loaded for this province. A city from another
                // province gives -1, and the wheel stays on the first city.
                val cityIndex = currentCities.indexOf(city)
                if (cityIndex >= 0) {
                    currentCityIndex = cityIndex
                    cityView?.scrollToPosition(currentCityIndex)
                }
            }
        } else {
            // 默认选中第一个省份
            updateCityList(0)
        }
    }

    private fun updateCityList(provinceIndex: Int) {
        // Out-of-range positions return early and leave the current city list untouched.
        if (provinceIndex < 0 || provinceIndex >= provinces.size) return
        
        currentProvinceIndex = provinceIndex
        currentCities = provinces[currentProvinceIndex].cities
        cityAdapter.data = currentCities.toMutableList()
        
        // 重置城市选中索引到第一个
        if (currentCities.isNotEmpty()) {
            currentCityIndex = 0
            cityView?.scrollToPosition(currentCityIndex)
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                saveAddress()
            }
        }
    }

    private fun saveAddress() {
        // Reads what the wheels currently show, not currentProvinceIndex or currentCityIndex.
        val provinceIndex = provinceManager.getPickedPosition()
        val cityIndex = cityManager.getPickedPosition()

        // 校验省份索引
        if (provinceIndex < 0 || provinceIndex >= provinces.size) {
            toast("请选择省份")
            return
        }

        val selectedProvince = provinces[provinceIndex]
        
        // 校验城市索引
        if (cityIndex < 0 || cityIndex >= selectedProvince.cities.size) {
            toast("请选择城市")
            return
        }

        val selectedCity = selectedProvince.cities[cityIndex]

        // 调用接口保存居住地
        EasyHttp.post(this)
            .api(
                UpdateProfileApi()
                    .setHabitatProvince(selectedProvince.name)
                    .setHabitatCity(selectedCity)
                    .build()
            )
            .request(object : HttpCallbackProxy<HttpData<Any?>>(this) {
                override fun onHttpSuccess(result: HttpData<Any?>) {
                    // The page closes only when the server reports success. Otherwise the server's
                    // message, or a fixed fallback, is shown and the user can retry.
                    if (result.isRequestSuccess) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(result.message ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }

    /**
     * One adapter class serves both wheels, binding each string into the tv_picker_name text of a
     * picker_item row.
     */
    private class PickerAdapter(
        context: Context
    ) : AppAdapter<String>(context) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppAdapter<String>.AppViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.picker_item) {
            private val pickerView: TextView? by lazyFindViewById(R.id.tv_picker_name)

            override fun onBindView(position: Int) {
                pickerView?.text = getItem(position)
            }
        }
    }
}
