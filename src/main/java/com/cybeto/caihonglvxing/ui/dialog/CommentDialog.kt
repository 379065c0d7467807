/*
 * Builds a full-screen, bottom-aligned comment input dialog with a fade animation, whose send
 * button hands the trimmed text to an OnListener. The builder sets its layout and window options
 * in the constructor. Once the dialog is created, it makes a tap on the container dismiss the
 * dialog, focuses the text field and raises the keyboard. Sending never closes the dialog itself;
 * the listener receives the dialog and decides what to do with it.
 */
package com.cybeto.caihonglvxing.ui.dialog

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.aop.SingleClick
import com.hjq.base.BaseDialog
import com.hjq.base.ktx.lazyFindViewById
import com.hjq.core.action.AnimAction
import com.hjq.core.ktx.showKeyboard

class CommentDialog {

    interface OnListener {

        fun onDismiss(dialog: BaseDialog) {}

        fun onSend(dialog: BaseDialog, content: String)
    }

    class Builder(context: Context) :
            BaseDialog.Builder<Builder>(context) {

        private val etComment: EditText? by lazyFindViewById(R.id.et_comment)
        private val btnSend: View by lazyFindViewById(R.id.btn_send)
        private val flContainer: View? by lazyFindViewById(R.id.fl_comment_dialog_container)
        private var listener: OnListener? = null
        private var hintText: String? = null

        init {
            setContentView(R.layout.dialog_comment)
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT)
            setHeight(ViewGroup.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.BOTTOM)
            setAnimStyle(AnimAction.ANIM_ALPHA)
            setCancelable(true)
            setCanceledOnTouchOutside(true)

            setOnClickListener(btnSend)
            // The focus and keyboard work waits 100 ms after creation, so the content views are in
            // place before the field asks for focus.
            setOnCreateListener { _ ->
                postDelayed({
                    flContainer?.setOnClickListener { dismiss() }
                    etComment?.requestFocus()
                    showKeyboard(etComment)
                }, 100)
            }
        }

        fun setHint(id: Int): Builder {
            return setHint(getString(id))
        }

        /**
         * Keeps the text in hintText and, when the field is found, also shows it as the field's
         * hint.
         */
        fun setHint(text: String?): Builder {
            hintText = text
            etComment?.hint = text
            return this
        }

        fun setListener(listener: OnListener?): Builder {
            this.listener = listener
            return this
        }

        @SingleClick
        override fun onClick(view: View) {
            when (view.id) {
                R.id.btn_send -> {
                    // Blank or whitespace-only input, or a missing field, yields an empty string
                    // and the click is ignored. Otherwise the dialog must exist, or requireNotNull
                    // throws.
                    val content = etComment?.text?.toString()?.trim() ?: ""
                    if (content.isEmpty()) {
                        return
                    }
                    listener?.onSend(requireNotNull(getDialog()), content)
                }
                else -> Unit
            }
        }
    }
}
