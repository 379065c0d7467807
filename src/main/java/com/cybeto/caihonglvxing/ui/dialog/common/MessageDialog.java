/*
 * Builds a confirm/cancel message dialog with an optional title and message. The setters fill the
 * views and hide whichever ones have no text. Both buttons go to a single onClick, which always
 * dismisses first and then calls the listener for the button that was tapped.
 */
package com.cybeto.caihonglvxing.ui.dialog.common;

import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;

import com.cybeto.caihonglvxing.R;
import com.hjq.base.BaseDialog;

/**
 * 消息对话框：标题、内容、确定与取消按钮
 *
 * Java because callers override OnListener with both BaseDialog and BaseDialog? parameters, which
 * only platform types allow.
 */
public final class MessageDialog {

    /**
     * The class only groups Builder and OnListener and is never instantiated.
     */
    private MessageDialog() {}

    public static final class Builder extends BaseDialog.Builder<Builder> {

        @Nullable
        private OnListener listener;

        /**
         * The view fields are final and resolved once in the constructor, so every setter can use
         * them directly.
         */
        private final TextView titleView;
        private final TextView messageView;
        private final TextView cancelView;
        private final View lineView;
        private final TextView confirmView;

        public Builder(@NonNull Context context) {
            super(context);
            setContentView(R.layout.message_dialog);
            titleView = findViewById(R.id.tv_message_title);
            messageView = findViewById(R.id.tv_message_message);
            cancelView = findViewById(R.id.tv_message_cancel);
            lineView = findViewById(R.id.v_message_line);
            confirmView = findViewById(R.id.tv_message_confirm);
            // Both buttons share this builder's onClick, which tells them apart by identity.
            setOnClickListener(cancelView, confirmView);
        }

        /**
         * An empty title hides the title line.
         */
        public Builder setTitle(@Nullable CharSequence text) {
            titleView.setText(text);
            titleView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            return this;
        }

        public Builder setMessage(@StringRes int id) {
            // The resource overloads resolve the string and delegate to the CharSequence forms.
            return setMessage(getString(id));
        }

        /**
         * Links in a spanned message (ClickableSpan) stay tappable.
         */
        public Builder setMessage(@Nullable CharSequence text) {
            messageView.setText(text);
            messageView.setVisibility(TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
            // The link movement method is set only for Spanned text, and a later call with plain
            // text does not remove it.
            if (text instanceof Spanned) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            return this;
        }

        public Builder setConfirm(@StringRes int id) {
            return setConfirm(getString(id));
        }

        public Builder setConfirm(@Nullable CharSequence text) {
            // Unlike the title and cancel, confirm stays visible whatever its text, so the dialog
            // always has one button.
            confirmView.setText(text);
            return this;
        }

        public Builder setCancel(@StringRes int id) {
            return setCancel(getString(id));
        }

        /**
         * Null or empty leaves only the confirm button.
         */
        public Builder setCancel(@Nullable CharSequence text) {
            cancelView.setText(text);
            int visibility = TextUtils.isEmpty(text) ? View.GONE : View.VISIBLE;
            cancelView.setVisibility(visibility);
            // The divider hides with cancel so no dangling line stays beside a lone confirm
            // button.
            lineView.setVisibility(visibility);
            return this;
        }

        public Builder setListener(@Nullable OnListener listener) {
            this.listener = listener;
            return this;
        }

        @Override
        public void onClick(@NonNull View view) {
            // The dialog is read before dismiss so the listener always gets it.
            BaseDialog dialog = getDialog();
            // Either button closes the dialog, even with no listener set.
            dismiss();
            if (listener == null) {
                return;
            }
            // Only the two buttons map to callbacks; any other view just dismisses.
            if (view == confirmView) {
                listener.onConfirm(dialog);
            } else if (view == cancelView) {
                listener.onCancel(dialog);
            }
        }
    }

    public interface OnListener {

        /**
         * onConfirm must be implemented, while onCancel has an empty default.
         */
        void onConfirm(BaseDialog dialog);

        default void onCancel(BaseDialog dialog) {}
    }
}
