/*
 * Lets the user pick a height (155–205 cm) and weight (50–110 kg) from two scrolling picker lists
 * and posts the choice to the profile update API. start hands over the current values as intent
 * extras. initView fills both adapters and attaches picker layout managers whose listeners flag a
 * list once a pick is reported. initData scrolls each list to the passed value, or to the range
 * midpoint when it is 0 or out of range. saveHeightWeight maps the picked positions back to
 * values, keeps an untouched out-of-range original, and closes without a request when nothing
 * changed.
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
import com.cybeto.caihonglvxing.http.api.user.UpdateProfileApi
import com.cybeto.caihonglvxing.http.model.HttpData
import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.recycler.PickerLayoutManager
import com.hjq.http.EasyHttp
import com.hjq.http.listener.HttpCallbackProxy

/**
 * 编辑身高体重
 */
class EditHeightWeightActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_HEIGHT = "height"
        private const val INTENT_KEY_WEIGHT = "weight"

        /**
         * A null height or weight is sent as 0, which the rest of the screen treats as having no
         * stored value.
         */
        fun start(context: Context, height: Int?, weight: Int?) {
            val intent = Intent(context, EditHeightWeightActivity::class.java)
            intent.putExtra(INTENT_KEY_HEIGHT, height ?: 0)
            intent.putExtra(INTENT_KEY_WEIGHT, weight ?: 0)
            context.startActivity(intent)
        }
    }

    /**
     * Views are nullable lazy lookups, and every use goes through a safe call, so a missing view
     * is skipped rather than failing.
     */
    private val heightView: RecyclerView? by lazyFindViewById(R.id.rv_height)
    private val weightView: RecyclerView? by lazyFindViewById(R.id.rv_weight)
    private val btnSave: View? by lazyFindViewById(R.id.btn_save)

    private lateinit var heightAdapter: PickerAdapter
    private lateinit var weightAdapter: PickerAdapter
    private lateinit var heightManager: PickerLayoutManager
    private lateinit var weightManager: PickerLayoutManager

    /**
     * Original values from the intent, compared against the selection on save to decide whether a
     * request is needed.
     */
    private var currentHeight:Int = 0
    private var currentWeight:Int = 0
    /**
     * Set by the picker listeners and never cleared, so once a list reports a pick its picked
     * value wins over an out-of-range original.
     */
    private var heightPicked = false
    private var weightPicked = false

    /**
     * Inclusive bounds; list index i stands for min + i, giving 51 height items and 61 weight
     * items.
     */
    private val heightMin = 155
    private val heightMax = 205
    private val weightMin = 50
    private val weightMax = 110

    override fun getLayoutId(): Int = R.layout.activity_edit_height_weight

    override fun initView() {
        heightAdapter = PickerAdapter(this)
        weightAdapter = PickerAdapter(this)

        // 填充身高数据：每 1cm 一个选项
        val heights = ArrayList<String>()
        for (h in heightMin..heightMax) {
            heights.add("$h cm")
        }

        // 填充体重数据：每 1kg 一个选项
        val weights = ArrayList<String>()
        for (w in weightMin..weightMax) {
            weights.add("$w kg")
        }

        heightAdapter.setData(heights)
        weightAdapter.setData(weights)

        heightManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)   // 显示 5 个选项
            .setOnPickerListener { _, _ -> heightPicked = true }
            .build()
        weightManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)   // 显示 5 个选项
            .setOnPickerListener { _, _ -> weightPicked = true }
            .build()

        heightView?.layoutManager = heightManager
        weightView?.layoutManager = weightManager

        heightView?.adapter = heightAdapter
        weightView?.adapter = weightAdapter

        setOnClickListener(btnSave)
    }

    override fun initData() {
        currentHeight = intent.getIntExtra(INTENT_KEY_HEIGHT, 0)
        currentWeight = intent.getIntExtra(INTENT_KEY_WEIGHT, 0)

        // 设置身高选中位置
        if (currentHeight > 0 && currentHeight in heightMin..heightMax) {
            // Example: 170 cm gives position 170 - 155 = 15.
            val pos = currentHeight - heightMin
            heightView?.scrollToPosition(pos)
        } else {
            // Example: (155 + 205) / 2 = 180, so position 25; for weight, (50 + 110) / 2 = 80
            // gives position 30.
            val mid = (heightMin + heightMax) / 2
            heightView?.scrollToPosition(mid - heightMin)
        }

        // 设置体重选中位置
        if (currentWeight > 0 && currentWeight in weightMin..weightMax) {
            val pos = currentWeight - weightMin
            weightView?.scrollToPosition(pos)
        } else {
            val mid = (weightMin + weightMax) / 2
            weightView?.scrollToPosition(mid - weightMin)
        }


    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                saveHeightWeight()
            }
        }
    }

    private fun saveHeightWeight() {
        // Uses the managers built in initView; position 15 maps back to 155 + 15 = 170 cm.
        val pickedHeight = heightMin + heightManager.getPickedPosition()
        val pickedWeight = weightMin + weightManager.getPickedPosition()
        // 原值超出范围且用户未滚动该选项时，保留原值
        val selectedHeight = if (!heightPicked && currentHeight > 0 && currentHeight !in heightMin..heightMax)
            currentHeight else pickedHeight
        val selectedWeight = if (!weightPicked && currentWeight > 0 && currentWeight !in weightMin..weightMax)
            currentWeight else pickedWeight

        // 值没变就直接关闭
        if (selectedHeight == currentHeight && selectedWeight == currentWeight) {
            finish()
            return
        }

        val api = UpdateProfileApi()
            .setHeight(selectedHeight)
            .setWeight(selectedWeight)

        // Only a response that passes isRequestSuccess closes the screen; otherwise the server
        // message or a fallback is shown and the user can retry.
        EasyHttp.post(this)
            .api(api.build())
            .request(object :
                HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    if (result.isRequestSuccess()) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(result.getMessage() ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // The base proxy's failure handling runs first, then the screen's own message.
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }


    /**
     * Binds each label string to the text view of one picker row.
     */
    private class PickerAdapter(context: Context) : AppAdapter<String>(context) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }

        inner class ViewHolder : AppViewHolder(R.layout.picker_item) {
            private val pickerView: TextView? by lazyFindViewById(R.id.tv_picker_name)

            override fun onBindView(position: Int) {
                pickerView?.text = getItem(position)
            }
        }
    }
}
