// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.manager

import android.app.Activity
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView

/**
 * Keeps a main view (a submit button) enabled only while every watched text view holds text and the
 * listener, if any, accepts the input.
 */
class InputTextManager private constructor(
    private val mainView: View,
    private val views: List<TextView>,
    private val listener: OnInputTextListener?
) : TextWatcher {

    companion object {
        fun with(activity: Activity): Builder = Builder(activity)
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        notifyChanged()
    }

    private fun notifyChanged() {
        val filled = views.all { it.text.isNotEmpty() }
        mainView.isEnabled = filled && (listener?.onInputChange(this) ?: true)
    }

    class Builder(@Suppress("UNUSED_PARAMETER") activity: Activity) {

        private var mainView: View? = null
        private val views = ArrayList<TextView>()
        private var listener: OnInputTextListener? = null

        fun addView(view: TextView?): Builder {
            if (view != null) {
                views.add(view)
            }
            return this
        }

        fun setMain(view: View): Builder {
            mainView = view
            return this
        }

        fun setListener(listener: OnInputTextListener?): Builder {
            this.listener = listener
            return this
        }

        fun build(): InputTextManager {
            val manager = InputTextManager(mainView!!, views, listener)
            for (view in views) {
                view.addTextChangedListener(manager)
            }
            manager.notifyChanged()
            return manager
        }
    }

    interface OnInputTextListener {
        /** Whether the current input is acceptable. */
        fun onInputChange(manager: InputTextManager): Boolean
    }
}
