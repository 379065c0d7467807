/*
 * Lets the user pick one entry from a fixed list in a wheel-style picker and saves the chosen list
 * index to the profile. The starting index comes in as an optional intent extra from start.
 * initData turns it into currentRelationStatus and scrolls the picker there. On save, the picker
 * position is compared with that value, so an unchanged pick closes the screen without a request.
 * After a request, only a successful response closes the screen; failures show a toast and leave
 * it open.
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

class EditRelationStatusActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_RELATION_STATUS = "relation_status"
        /**
         * The extra is only added for a non-null status, so a null argument reaches initData as
         * the -1 default.
         */
        fun start(context: Context, relationStatus: Int?) {
            val intent = Intent(context, EditRelationStatusActivity::class.java)
            if (relationStatus != null) {
                intent.putExtra(INTENT_KEY_RELATION_STATUS, relationStatus)
            }
            context.startActivity(intent)
        }
    }

    private val relationStatusView: RecyclerView? by lazyFindViewById(R.id.rv_relation_status)
    private val btnSave: View? by lazyFindViewById(R.id.btn_save)
    private lateinit var relationStatusManager: PickerLayoutManager
    private lateinit var relationStatusAdapter: PickerAdapter
    private var currentRelationStatus: Int? = null
    /**
     * A list position is the number passed to setRelationStatus and read back from the intent, so
     * reordering or inserting entries changes what each stored number means.
     */
    private val relationStatusOptions = listOf("暂不填写", "单身", "恋爱中", "开放关系")

    override fun getLayoutId(): Int = R.layout.activity_edit_relation_status

    override fun initView() {
        relationStatusAdapter = PickerAdapter(this).apply {
            setData(relationStatusOptions.toMutableList())
        }
        relationStatusManager = PickerLayoutManager.Builder(this).setMaxItem(5).build()
        relationStatusView?.layoutManager = relationStatusManager
        relationStatusView?.adapter = relationStatusAdapter
        setOnClickListener(btnSave)
    }

    override fun initData() {
        // Any value outside 0..3, such as the -1 default, falls back to 0; for example an extra of
        // 2 sets currentRelationStatus to 2 and scrolls the picker to the third entry.
        val initial = intent.getIntExtra(INTENT_KEY_RELATION_STATUS, -1)
        if (initial in 0 until relationStatusOptions.size) {
            currentRelationStatus = initial
            relationStatusView?.scrollToPosition(initial)
        } else {
            currentRelationStatus = 0
            relationStatusView?.scrollToPosition(0)
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        if (view.id == R.id.btn_save) {
            saveRelationStatus()
        }
    }

    private fun saveRelationStatus() {
        // pickedPosition is read from the layout manager that initView assigned, so this must not
        // run before initView.
        val index = relationStatusManager.pickedPosition
        if (index < 0 || index >= relationStatusOptions.size) {
            toast("请选择感情状态")
            return
        }
        // Because initData always sets a value, picking index 0 when no status was passed also
        // closes without a request.
        if (currentRelationStatus != null && index == currentRelationStatus) {
            finish()
            return
        }

        EasyHttp.post(this)
            .api(UpdateProfileApi().setRelationStatus(index).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // A delivered response can still report failure; then the server message, or a
                    // generic text when it is null, is shown and the screen stays open so the user
                    // can retry.
                    if (result.isRequestSuccess()) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(result.message ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Keeps the proxy's own failure handling and adds the save-specific toast
                    // after it; the screen is not closed.
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }

    /**
     * Binds each option string into the picker_item text view; viewType is ignored because every
     * row uses the same layout.
     */
    private class PickerAdapter(context: Context) : AppAdapter<String>(context) {
        inner class ViewHolder : AppAdapter<String>.AppViewHolder(R.layout.picker_item) {
            private val pickerView: TextView? by lazyFindViewById(R.id.tv_picker_name)

            override fun onBindView(position: Int) {
                pickerView?.text = getItem(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return ViewHolder()
        }
    }
}
