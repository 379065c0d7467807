/*
 * Creates or edits one address record made of name, phone, a three-part region, detail text and a
 * default flag. createIntentForEdit packs a list item into intent extras, and initView unpacks
 * them. A positive id selects edit mode and pre-fills the form. The region lives in the province,
 * city and district fields, which only the region dialog changes after startup. A tap on the title
 * bar's right action runs submit. Submit validates the form, then posts either an update or a
 * create request, and on success it returns RESULT_OK and closes the screen.
 */
package com.cybeto.caihonglvxing.ui.activity.address

import android.content.Context
import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.api.address.CreateAddressApi
import com.cybeto.caihonglvxing.http.api.address.GetAddressListApi
import com.cybeto.caihonglvxing.http.api.address.UpdateAddressApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.cybeto.caihonglvxing.ui.dialog.common.AddressDialog
import com.hjq.bar.TitleBar
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 地址编辑页：新增或编辑地址。
 * 字段：姓名、手机、地区（弹窗选省市区）、详细地址、是否默认。
 */
class AddressEditActivity : AppActivity() {

    companion object {

        /**
         * These keys are written by createIntentForEdit and read back in initView, so both sides
         * must use the same constants.
         */
        private const val EXTRA_ID = "extra_address_id"
        private const val EXTRA_PROVINCE = "extra_province"
        private const val EXTRA_CITY = "extra_city"
        private const val EXTRA_DISTRICT = "extra_district"
        private const val EXTRA_ADDRESS = "extra_address"
        private const val EXTRA_NAME = "extra_name"
        private const val EXTRA_PHONE = "extra_phone"
        private const val EXTRA_IS_DEFAULT = "extra_is_default"

        /** 新增地址 Intent */
        fun createIntentForAdd(context: Context): Intent = Intent(context, AddressEditActivity::class.java)

        /** 编辑地址 Intent */
        fun createIntentForEdit(context: Context, bean: GetAddressListApi.Bean): Intent =
            Intent(context, AddressEditActivity::class.java).apply {
                // The add intent carries no EXTRA_ID, so initView reads the default 0 and stays in
                // add mode.
                putExtra(EXTRA_ID, bean.id)
                // Null bean fields become "", matching the orEmpty reads in initView.
                putExtra(EXTRA_PROVINCE, bean.province.orEmpty())
                putExtra(EXTRA_CITY, bean.city.orEmpty())
                putExtra(EXTRA_DISTRICT, bean.district.orEmpty())
                putExtra(EXTRA_ADDRESS, bean.address.orEmpty())
                putExtra(EXTRA_NAME, bean.name.orEmpty())
                putExtra(EXTRA_PHONE, bean.phone.orEmpty())
                // A null is_default is passed as false.
                putExtra(EXTRA_IS_DEFAULT, bean.is_default == true)
            }
    }

    /**
     * Only initView sets this; 0 means a new address.
     */
    private var addressId: Int = 0
    private var isEditMode: Boolean = false

    private val etName: EditText? by lazyFindViewById(R.id.et_address_name)
    private val etPhone: EditText? by lazyFindViewById(R.id.et_address_phone)
    private val tvRegion: TextView? by lazyFindViewById(R.id.tv_address_region)
    private val llRegion: LinearLayout? by lazyFindViewById(R.id.ll_address_region)
    private val etDetail: EditText? by lazyFindViewById(R.id.et_address_detail)
    private val switchDefault: SwitchCompat? by lazyFindViewById(R.id.switch_address_default)

    /**
     * These stay empty until edit-mode prefill or a dialog selection. Submit rejects a blank in
     * any of the three.
     */
    private var province: String = ""
    private var city: String = ""
    private var district: String = ""

    override fun getLayoutId(): Int = R.layout.activity_address_edit

    override fun initView() {
        addressId = intent.getIntExtra(EXTRA_ID, 0)
        // Any id of 0 or below, including a missing extra, means add mode.
        isEditMode = addressId > 0
        setTitle(if (isEditMode) getString(R.string.address_edit_title_edit) else getString(R.string.address_edit_title_add))
        // The right title acts as the save button and is handled by onRightClick.
        setRightTitle(R.string.address_action_save)

        if (isEditMode) {
            province = intent.getStringExtra(EXTRA_PROVINCE).orEmpty()
            city = intent.getStringExtra(EXTRA_CITY).orEmpty()
            district = intent.getStringExtra(EXTRA_DISTRICT).orEmpty()
            etName?.setText(intent.getStringExtra(EXTRA_NAME).orEmpty())
            etPhone?.setText(intent.getStringExtra(EXTRA_PHONE).orEmpty())
            etDetail?.setText(intent.getStringExtra(EXTRA_ADDRESS).orEmpty())
            switchDefault?.isChecked = intent.getBooleanExtra(EXTRA_IS_DEFAULT, false)
            // The label is rebuilt from the three region fields, so it follows the same blank
            // handling as after a dialog pick.
            updateRegionText()
        } else {
            // Add mode starts with hint text in the hint color, the same state updateRegionText
            // shows when all parts are blank.
            tvRegion?.text = getString(R.string.address_hint_select_region)
            tvRegion?.setTextColor(getColorCompat(R.color.common_text_hint_color))
        }

        llRegion?.setOnClickListener { showRegionDialog() }
    }

    private fun getColorCompat(id: Int): Int = androidx.core.content.ContextCompat.getColor(this, id)

    /** 刷新地区展示文案 */
    private fun updateRegionText() {
        // Blank parts are dropped before joining, so province "A", city "" and district "C"
        // display as "A C".
        val text = listOf(province, city, district).filter { it.isNotBlank() }.joinToString(" ")
        // If every part is blank, the label falls back to the hint style.
        if (text.isNotBlank()) {
            tvRegion?.text = text
            tvRegion?.setTextColor(getColorCompat(R.color.common_text_color))
        } else {
            tvRegion?.text = getString(R.string.address_hint_select_region)
            tvRegion?.setTextColor(getColorCompat(R.color.common_text_hint_color))
        }
    }

    /** 显示省市区选择弹窗 */
    private fun showRegionDialog() {
        val builder = AddressDialog.Builder(this)
            .setTitle(R.string.address_title)
        // Only non-blank values are passed, so the dialog can preselect the current choice. The
        // district is never passed.
        if (province.isNotBlank()) builder.setProvince(province)
        if (city.isNotBlank()) builder.setCity(city)
        builder.setListener(object : AddressDialog.OnListener {
            // All three fields are replaced, even if the dialog returns blanks. Submit catches
            // blank values later.
            override fun onSelected(dialog: BaseDialog, p: String, c: String, area: String) {
                province = p
                city = c
                district = area
                updateRegionText()
            }

            // Cancelling leaves the previous selection untouched.
            override fun onCancel(dialog: BaseDialog) {
            }
        }).show()
    }

    /** 标题栏右侧点击：提交保存 */
    override fun onRightClick(titleBar: TitleBar) {
        submit()
    }

    /** 提交表单：新增或更新地址 */
    private fun submit() {
        // Input is trimmed, so whitespace-only text counts as empty. A missing view yields "".
        val name = etName?.text?.toString()?.trim().orEmpty()
        val phone = etPhone?.text?.toString()?.trim().orEmpty()
        val detail = etDetail?.text?.toString()?.trim().orEmpty()
        // Checks run in the order name, phone, region, detail. The first failure shows its toast
        // and returns before any request is built.
        if (name.isEmpty()) {
            toast(R.string.address_error_name)
            return
        }
        if (phone.isEmpty()) {
            toast(R.string.address_error_phone)
            return
        }
        // A region counts only when all three parts are filled. For example, a province and city
        // without a district still fails.
        if (province.isBlank() || city.isBlank() || district.isBlank()) {
            toast(R.string.address_error_region)
            return
        }
        if (detail.isEmpty()) {
            toast(R.string.address_error_detail)
            return
        }
        // A missing switch is treated as not default.
        val isDefault = switchDefault?.isChecked == true

        // Only the update request carries addressId. Both branches send the same form fields
        // otherwise.
        if (isEditMode) {
            EasyHttp.post(this)
                .api(
                    UpdateAddressApi()
                        .setId(addressId)
                        .setProvince(province)
                        .setCity(city)
                        .setDistrict(district)
                        .setAddress(detail)
                        .setName(name)
                        .setPhone(phone)
                        .setIsDefault(isDefault)
                        .build()
                )
                .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        // The HTTP call can succeed while the response itself reports failure. In
                        // that case the server message is shown, or a generic error if the message
                        // is empty.
                        if (result.isRequestSuccess()) {
                            toast(R.string.address_save_success)
                            // RESULT_OK tells the launching screen the save went through. finish
                            // then closes this screen.
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        }
                    }

                    // The base handling runs first, then the generic network error toast is shown.
                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        toast(R.string.common_network_error)
                    }
                })
        } else {
            // The create branch matches the update branch except for the id.
            EasyHttp.post(this)
                .api(
                    CreateAddressApi()
                        .setProvince(province)
                        .setCity(city)
                        .setDistrict(district)
                        .setAddress(detail)
                        .setName(name)
                        .setPhone(phone)
                        .setIsDefault(isDefault)
                        .build()
                )
                .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        if (result.isRequestSuccess()) {
                            toast(R.string.address_save_success)
                            setResult(RESULT_OK)
                            finish()
                        } else {
                            toast(result.message.ifEmpty { getString(R.string.common_unknown_error) })
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        super.onHttpFail(throwable)
                        toast(R.string.common_network_error)
                    }
                })
        }
    }

    /**
     * Nothing is loaded here, because all initial values come from the intent in initView.
     */
    override fun initData() {}
}
