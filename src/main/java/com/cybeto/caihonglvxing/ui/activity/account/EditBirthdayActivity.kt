/*
 * Lets the user pick a birthday from three scrolling lists for year, month and day, then saves it
 * to the server as yyyy-MM-dd. initView fills the lists and attaches picker layout managers.
 * initData then scrolls the lists to the birthday passed in the intent, or to today. Year and
 * month changes post the activity itself as a Runnable, which rebuilds the day list to fit the
 * chosen month's length. Save turns the three picked positions back into a date, closes the screen
 * if the date is unchanged, and otherwise sends an UpdateProfileApi request.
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
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale

/**
 *    desc   : 编辑生日
 */
class EditBirthdayActivity : AppActivity(), PickerLayoutManager.OnPickerListener, Runnable {

    companion object {

        private const val INTENT_KEY_BIRTHDAY = "birthday"

        /**
         * The birthday may be null or empty, in which case initData selects today's date instead.
         */
        fun start(context: Context, birthday: String?) {
            context.startActivity(Intent(context, EditBirthdayActivity::class.java).apply {
                putExtra(INTENT_KEY_BIRTHDAY, birthday)
            })
        }
    }

    private val yearView: RecyclerView? by lazyFindViewById(R.id.rv_date_year)
    private val monthView: RecyclerView? by lazyFindViewById(R.id.rv_date_month)
    private val dayView: RecyclerView? by lazyFindViewById(R.id.rv_date_day)
    private val btnSave: View? by lazyFindViewById(R.id.btn_save)

    private lateinit var yearAdapter: PickerAdapter
    private lateinit var monthAdapter: PickerAdapter
    private lateinit var dayAdapter: PickerAdapter

    private lateinit var yearManager: PickerLayoutManager
    private lateinit var monthManager: PickerLayoutManager
    private lateinit var dayManager: PickerLayoutManager

    /**
     * The year list runs from 100 years before the current year up to the current year, 101
     * entries in all. Position 0 maps to startYear, and setYear and saveBirthday both rely on this
     * offset.
     */
    private val startYear: Int = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR) - 100
    private val endYear: Int = Calendar.getInstance(Locale.CHINA).get(Calendar.YEAR)

    private var currentBirthday: String? = null

    override fun getLayoutId(): Int = R.layout.activity_edit_birthday

    override fun initView() {
        yearAdapter = PickerAdapter(this)
        monthAdapter = PickerAdapter(this)
        dayAdapter = PickerAdapter(this)

        val years = ArrayList<String>()
        for (year in startYear..endYear) {
            years.add(year.toString() + " " + getString(R.string.common_year))
        }

        val months = ArrayList<String>()
        for (month in 1..12) {
            months.add(month.toString() + " " + getString(R.string.common_month))
        }

        // The first day list follows the length of the current month; refreshMonthMaximumDay
        // replaces it once a year and month are picked.
        val maxDayCount = Calendar.getInstance(Locale.CHINA).getActualMaximum(Calendar.DAY_OF_MONTH)
        val days = ArrayList<String>()
        for (day in 1..maxDayCount) {
            days.add(day.toString() + " " + getString(R.string.common_day))
        }

        yearAdapter.data = years
        monthAdapter.data = months
        dayAdapter.data = days

        yearManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)
            .build()
        monthManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)
            .build()
        dayManager = PickerLayoutManager.Builder(this)
            .setMaxItem(5)
            .build()

        yearView?.layoutManager = yearManager
        monthView?.layoutManager = monthManager
        dayView?.layoutManager = dayManager

        yearView?.adapter = yearAdapter
        monthView?.adapter = monthAdapter
        dayView?.adapter = dayAdapter

        // Only the year and month pickers get a listener, because a change to the day never
        // changes how long the month is.
        yearManager.setOnPickerListener(this)
        monthManager.setOnPickerListener(this)
        setOnClickListener(btnSave)
    }

    override fun initData() {
        currentBirthday = intent.getStringExtra(INTENT_KEY_BIRTHDAY)
        // A non-empty string in neither accepted format matches no branch in setDate, so the
        // pickers keep their starting positions.
        if (!currentBirthday.isNullOrEmpty()) {
            setDate(currentBirthday!!)
        } else {
            val calendar = Calendar.getInstance(Locale.CHINA)
            setYear(calendar.get(Calendar.YEAR))
            // Calendar.MONTH is zero-based, so 1 is added to get the 1 to 12 value that setMonth
            // expects.
            setMonth(calendar.get(Calendar.MONTH) + 1)
            setDay(calendar.get(Calendar.DAY_OF_MONTH))
        }
    }

    /**
     * 设置默认日期，格式为 yyyy-MM-dd 或 yyyyMMdd
     */
    private fun setDate(date: String) {
        when {
            // Regex.matches tests the whole string. For example, "1990-05-17" gives year 1990,
            // month 5 and day 17, and "19900517" in the next branch gives the same result.
            Regex("\\d{4}-\\d{2}-\\d{2}").matches(date) -> {
                setYear(date.take(4).toInt())
                setMonth(date.substring(5, 7).toInt())
                setDay(date.substring(8, 10).toInt())
            }
            Regex("\\d{8}").matches(date) -> {
                setYear(date.take(4).toInt())
                setMonth(date.substring(4, 6).toInt())
                setDay(date.substring(6, 8).toInt())
            }
        }
    }

    /**
     * 设置选择的年
     */
    private fun setYear(year: Int) {
        // Out-of-range years are clamped to the list ends: a year before startYear selects
        // position 0, and a year after endYear selects the last position.
        var pos = year - startYear
        when {
            pos < 0 -> {
                pos = 0
            }
            pos > yearAdapter.count - 1 -> {
                pos = yearAdapter.count - 1
            }
        }
        yearView?.scrollToPosition(pos)
        // The day refresh is posted to run later on the view's message queue rather than
        // immediately.
        postRefreshMonthMaximumDay()
    }

    /**
     * 设置选择的月
     */
    private fun setMonth(month: Int) {
        var pos = month - 1
        when {
            pos < 0 -> {
                pos = 0
            }
            pos > monthAdapter.count - 1 -> {
                pos = monthAdapter.count - 1
            }
        }
        monthView?.scrollToPosition(pos)
        postRefreshMonthMaximumDay()
    }

    /**
     * 设置选择的日
     */
    private fun setDay(day: Int) {
        // The day list is rebuilt right away so the clamp below uses the month's real length. For
        // example, day 31 in a 30-day month clamps to position 29.
        refreshMonthMaximumDay()

        var pos = day - 1
        when {
            pos < 0 -> {
                pos = 0
            }
            pos > dayAdapter.count - 1 -> {
                pos = dayAdapter.count - 1
            }
        }
        dayView?.scrollToPosition(pos)
    }

    @SingleClick
    override fun onClick(view: View) {
        when (view.id) {
            R.id.btn_save -> {
                saveBirthday()
            }
        }
    }

    private fun saveBirthday() {
        // These lines reverse the mappings used when the lists were built: year position p is
        // startYear + p, and month and day positions are zero-based.
        val year = startYear + yearManager.getPickedPosition()
        val month = monthManager.getPickedPosition() + 1
        val day = dayManager.getPickedPosition() + 1

        // Locale.US keeps the digits ASCII, and the format matches the yyyy-MM-dd form. A birthday
        // stored as yyyyMMdd never equals this string, so it is always sent.
        val format = String.format(Locale.US, "%04d-%02d-%02d", year, month, day)

        if (format == currentBirthday) {
            finish()
            return
        }

        EasyHttp.post(this)
                .api(UpdateProfileApi().setBirthday(format).build())
                .request(object : HttpCallbackProxy<HttpData<Any>>(this) {
                    override fun onHttpSuccess(result: HttpData<Any>) {
                        // A response can arrive over HTTP and still report a failure; in that case
                        // the server's message is shown, or a default one if it is null.
                        if (result.isRequestSuccess) {
                            toast("保存成功")
                            finish()
                        } else {
                            toast(result.message ?: "保存失败")
                        }
                    }

                    override fun onHttpFail(throwable: Throwable) {
                        // The proxy's own failure handling runs first, then the screen shows its
                        // own retry message.
                        super.onHttpFail(throwable)
                        toast("保存失败，请稍后重试")
                    }
                })
    }

    /**
     * This fires only for the year and month pickers, since only they have a listener.
     */
    override fun onPicked(recyclerView: RecyclerView, position: Int) {
        postRefreshMonthMaximumDay()
    }

    override fun run() {
        refreshMonthMaximumDay()
    }

    private fun refreshMonthMaximumDay() {
        val calendar = Calendar.getInstance(Locale.CHINA)
        // The calendar is set to the picked year, the zero-based picked month and day 1, so
        // getActualMaximum gives that month's length. For example, February in a leap year gives
        // 29.
        calendar[startYear + yearManager.getPickedPosition(), monthManager.getPickedPosition()] = 1
        val maxDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH)
        // If the day list already has the right number of entries, it is left alone.
        if (dayAdapter.count == maxDayCount) {
            return
        }
        val days: MutableList<String> = ArrayList()
        for (day in 1..maxDayCount) {
            days.add(day.toString() + " " + getString(R.string.common_day))
        }
        dayAdapter.data = days
    }

    private fun postRefreshMonthMaximumDay() {
        // Removing any pending run before posting means several quick calls lead to a single
        // refresh.
        yearView?.removeCallbacks(this)
        yearView?.post(this)
    }

    /**
     * The adapter shows each string item in the picker_item layout.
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
