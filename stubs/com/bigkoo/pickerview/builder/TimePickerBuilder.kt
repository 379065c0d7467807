// Stand-in for Android-PickerView (not served by any registry): picks the time with the platform DatePickerDialog/TimePickerDialog; only the members this app calls.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {

    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var titleText: String? = null
    private var submitText: String? = null
    private var cancelText: String? = null
    private var date: Calendar? = null
    private var startDate: Calendar? = null
    private var endDate: Calendar? = null

    /** Which of year, month, day, hour, minute, second are picked. */
    fun setType(type: BooleanArray): TimePickerBuilder = apply { this.type = type }

    fun setTitleText(text: String): TimePickerBuilder = apply { titleText = text }

    fun setSubmitText(text: String): TimePickerBuilder = apply { submitText = text }

    fun setCancelText(text: String): TimePickerBuilder = apply { cancelText = text }

    fun setDate(date: Calendar): TimePickerBuilder = apply { this.date = date }

    fun setRangDate(startDate: Calendar?, endDate: Calendar?): TimePickerBuilder = apply {
        this.startDate = startDate
        this.endDate = endDate
    }

    fun build(): TimePickerView =
        TimePickerView(context, listener, type, titleText, submitText, cancelText, date, startDate, endDate)
}
