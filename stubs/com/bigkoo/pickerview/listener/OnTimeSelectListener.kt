// Stand-in for Android-PickerView (not served by any registry): picks the time with the platform DatePickerDialog/TimePickerDialog; only the members this app calls.
package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

fun interface OnTimeSelectListener {
    fun onTimeSelect(date: Date, v: View?)
}
