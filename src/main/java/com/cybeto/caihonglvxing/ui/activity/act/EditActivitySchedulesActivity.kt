/*
 * Lets the user edit a list of day-by-day activity schedules in a RecyclerView and returns the
 * list to the launching screen. start serializes the incoming list to JSON with Gson and puts it
 * in the launch intent. initData parses it back into the adapter. The add and delete actions
 * change the adapter's rows in place, and saving serializes the adapter's rows, minus those with
 * no content, into the result intent.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.cybeto.caihonglvxing.app.AppActivity
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean
import com.cybeto.caihonglvxing.ui.adapter.activity.EditScheduleAdapter
import com.hjq.bar.OnTitleBarListener
import com.hjq.bar.TitleBar

/**
 * 编辑活动日程安排页
 */
class EditActivitySchedulesActivity : AppActivity() {

    private val rvSchedules: RecyclerView? by lazy { findViewById(R.id.rv_schedules) }
    private val btnAddDay: Button? by lazy { findViewById(R.id.btn_add_day) }
    /**
     * The adapter is created with the activity and holds the list being edited; saveAndFinish
     * reads the final rows from it.
     */
    private val adapter = EditScheduleAdapter()

    companion object {
        const val RESULT_KEY_SCHEDULES = "result_schedules"
        private const val INTENT_KEY_SCHEDULES = "schedules"

        fun start(context: Activity, requestCode: Int, schedules: List<ActivityScheduleBean> = emptyList()) {
            val intent = Intent(context, EditActivitySchedulesActivity::class.java)
            // The list travels as one JSON string extra, so the bean type needs no Parcelable or
            // Serializable support.
            intent.putExtra(INTENT_KEY_SCHEDULES, Gson().toJson(schedules))
            context.startActivityForResult(intent, requestCode)
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_edit_activity_schedules

    override fun initView() {
        setOnClickListener(R.id.btn_add_day, R.id.btn_save)

        acquireTitleBar()?.setOnTitleBarListener(object : OnTitleBarListener {
            override fun onLeftClick(titleBar: TitleBar) { finish() }
            override fun onTitleClick(titleBar: TitleBar) {}
        })

        rvSchedules?.layoutManager = LinearLayoutManager(this)
        rvSchedules?.adapter = adapter

        adapter.setOnDeleteClick { position ->
            adapter.removeItem(position)
        }
    }

    override fun initData() {
        // A missing extra becomes "[]" and loads an empty list; malformed JSON is caught and only
        // printed, which leaves the adapter without data from the intent.
        val json = getString(INTENT_KEY_SCHEDULES) ?: "[]"
        try {
            val type = object : TypeToken<List<ActivityScheduleBean>>() {}.type
            val list: List<ActivityScheduleBean> = Gson().fromJson(json, type)
            adapter.setData(list)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_add_day -> adapter.addDay()
            R.id.btn_save -> saveAndFinish()
        }
    }

    private fun saveAndFinish() {
        // 只保留填写了内容的日程
        val schedules = adapter.getData().filter { !it.content.isNullOrEmpty() }
        val intent = Intent()
        // The caller must parse this JSON with the same List<ActivityScheduleBean> TypeToken that
        // initData uses.
        intent.putExtra(RESULT_KEY_SCHEDULES, Gson().toJson(schedules))
        setResult(RESULT_OK, intent)
        finish()
    }
}
