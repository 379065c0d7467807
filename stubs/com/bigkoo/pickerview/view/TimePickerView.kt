// Stand-in for Android-PickerView (not served by any registry): picks the time with the platform DatePickerDialog/TimePickerDialog; only the members this app calls.
// show() asks for the date (when year/month/day are picked), then for the time (when hour/minute
// are picked), keeps the result inside the range and hands it to the listener.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Context
import android.content.DialogInterface
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(
    private val context: Context,
    private val listener: OnTimeSelectListener,
    private val type: BooleanArray,
    private val titleText: String?,
    private val submitText: String?,
    private val cancelText: String?,
    private val date: Calendar?,
    private val startDate: Calendar?,
    private val endDate: Calendar?
) {

    /**
     * Unlike the library, which shows its own wheel picker, this stub shows platform dialogs one
     * after the other, and type[5] adds no seconds picker: it only decides whether seconds are
     * kept or zeroed.
     */
    fun show() {
        val picked = (date ?: Calendar.getInstance()).clone() as Calendar
        if (isPicked(0) || isPicked(1) || isPicked(2)) showDatePicker(picked) else showTimePicker(picked)
    }

    private fun showDatePicker(picked: Calendar) {
        val dialog = DatePickerDialog(
            context,
            { _, year, month, dayOfMonth ->
                picked.set(year, month, dayOfMonth)
                if (isPicked(3) || isPicked(4)) showTimePicker(picked) else deliver(picked)
            },
            picked.get(Calendar.YEAR),
            picked.get(Calendar.MONTH),
            picked.get(Calendar.DAY_OF_MONTH)
        )
        startDate?.let { dialog.datePicker.minDate = it.timeInMillis }
        endDate?.let { dialog.datePicker.maxDate = it.timeInMillis }
        decorate(dialog, dialog)
        dialog.show()
    }

    private fun showTimePicker(picked: Calendar) {
        val dialog = TimePickerDialog(
            context,
            { _, hourOfDay, minute ->
                picked.set(Calendar.HOUR_OF_DAY, hourOfDay)
                picked.set(Calendar.MINUTE, minute)
                deliver(picked)
            },
            picked.get(Calendar.HOUR_OF_DAY),
            picked.get(Calendar.MINUTE),
            true
        )
        decorate(dialog, dialog)
        dialog.show()
    }

    private fun decorate(dialog: AlertDialog, buttonListener: DialogInterface.OnClickListener) {
        titleText?.let { dialog.setTitle(it) }
        submitText?.let { dialog.setButton(DialogInterface.BUTTON_POSITIVE, it, buttonListener) }
        cancelText?.let { dialog.setButton(DialogInterface.BUTTON_NEGATIVE, it, buttonListener) }
    }

    private fun deliver(picked: Calendar) {
        if (!isPicked(5)) {
            picked.set(Calendar.SECOND, 0)
            picked.set(Calendar.MILLISECOND, 0)
        }
        startDate?.let { if (picked.before(it)) picked.timeInMillis = it.timeInMillis }
        endDate?.let { if (picked.after(it)) picked.timeInMillis = it.timeInMillis }
        listener.onTimeSelect(picked.time, null)
    }

    private fun isPicked(index: Int): Boolean = type.getOrElse(index) { false }
}
