/*
 * Lets the user pick a role from seven fixed labels and saves the picked index to the profile. An
 * optional role extra sets both the starting picker position and currentRole. Saving sends the
 * index through setRole unless it equals currentRole, in which case the screen just closes. A
 * request closes the screen only when the response reports success; otherwise a toast is shown and
 * the user can pick again.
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

class EditRoleActivity : AppActivity() {

    companion object {
        private const val INTENT_KEY_ROLE = "role"
        /**
         * A null role leaves the extra absent, which initData then reads as -1.
         */
        fun start(context: Context, role: Int?) {
            val intent = Intent(context, EditRoleActivity::class.java)
            if (role != null) {
                intent.putExtra(INTENT_KEY_ROLE, role)
            }
            context.startActivity(intent)
        }
    }

    private val roleView: RecyclerView? by lazyFindViewById(R.id.rv_role)
    private val btnSave: View? by lazyFindViewById(R.id.btn_save)
    private lateinit var roleManager: PickerLayoutManager
    private lateinit var roleAdapter: PickerAdapter
    private var currentRole: Int? = null
    /**
     * Indexes 0 to 6 are the stored role values, so the order of these labels fixes the number
     * saved for each one.
     */
    private val roleOptions = listOf("暂不填写", "0", "偏0", "0.5", "偏1", "1", "Side")

    override fun getLayoutId(): Int = R.layout.activity_edit_role

    override fun initView() {
        roleAdapter = PickerAdapter(this).apply {
            setData(roleOptions.toMutableList())
        }
        roleManager = PickerLayoutManager.Builder(this).setMaxItem(5).build()
        roleView?.layoutManager = roleManager
        roleView?.adapter = roleAdapter
        setOnClickListener(btnSave)
    }

    override fun initData() {
        // With seven options only 0..6 are kept; for example 7 or the -1 default becomes 0, and
        // the picker starts at the first entry.
        val initial = intent.getIntExtra(INTENT_KEY_ROLE, -1)
        if (initial in 0 until roleOptions.size) {
            currentRole = initial
            roleView?.scrollToPosition(initial)
        } else {
            currentRole = 0
            roleView?.scrollToPosition(0)
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        if (view.id == R.id.btn_save) {
            saveRole()
        }
    }

    private fun saveRole() {
        // Read at click time from the layout manager; the range check below rejects any position
        // outside the seven options with a toast.
        val roleIndex = roleManager.pickedPosition
        if (roleIndex < 0 || roleIndex >= roleOptions.size) {
            toast("请选择角色")
            return
        }
        // currentRole is never null after initData, so an unchanged pick, including 0 when no role
        // was given, finishes without a network call.
        if (currentRole != null && roleIndex == currentRole) {
            finish()
            return
        }

        EasyHttp.post(this)
            .api(UpdateProfileApi().setRole(roleIndex).build())
            .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                override fun onHttpSuccess(result: HttpData<Any>) {
                    // isRequestSuccess separates an application-level failure from a delivered
                    // response; a null message falls back to a generic text.
                    if (result.isRequestSuccess()) {
                        toast("保存成功")
                        finish()
                    } else {
                        toast(result.message ?: "保存失败")
                    }
                }

                override fun onHttpFail(throwable: Throwable) {
                    // Runs the proxy's base failure handling, then shows the retry toast while the
                    // screen stays open.
                    super.onHttpFail(throwable)
                    toast("保存失败，请稍后重试")
                }
            })
    }

    /**
     * Holds the role labels for the picker; each row shows getItem(position) in tv_picker_name.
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
