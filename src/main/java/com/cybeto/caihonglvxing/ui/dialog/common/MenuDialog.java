/*
 * Bottom-sheet menu that inflates one text row per string and a fixed cancel button. A row tap
 * dismisses the dialog and passes the row's index and text to the listener. Cancel goes through
 * the builder's onClick and calls onCancel. The items list and the inflated rows are rebuilt
 * together by setList, so a row's captured index always matches items.
 */
package com.cybeto.caihonglvxing.ui.dialog.common;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.cybeto.caihonglvxing.R;
import com.hjq.base.BaseDialog;
import com.hjq.core.action.AnimAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 底部菜单对话框：一行一个选项，下方一个取消按钮
 *
 * Java because callers override OnListener.onCancel with both BaseDialog and BaseDialog?, which
 * only platform types allow.
 */
public final class MenuDialog {

    /**
     * The class only groups Builder and OnListener and is never instantiated.
     */
    private MenuDialog() {}

    public static final class Builder extends BaseDialog.Builder<Builder> {

        @Nullable
        private OnListener<String> listener;

        /**
         * This holds its own copy of the strings given to setList, so later changes to the
         * caller's list do not reach it.
         */
        private final List<String> items = new ArrayList<>();

        private final LinearLayout itemsLayout;
        private final TextView cancelView;

        public Builder(@NonNull Context context) {
            super(context);
            setContentView(R.layout.menu_dialog);
            setAnimStyle(AnimAction.Companion.getANIM_BOTTOM());
            setGravity(Gravity.BOTTOM);
            setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            itemsLayout = findViewById(R.id.ll_menu_dialog_items);
            cancelView = findViewById(R.id.tv_menu_dialog_cancel);
            // The cancel button is routed to this builder's onClick.
            setOnClickListener(cancelView);
        }

        /**
         * The varargs form wraps the array and delegates to the list form.
         */
        public Builder setList(String... data) {
            return setList(Arrays.asList(data));
        }

        /**
         * Calling this again replaces both the stored items and the inflated rows instead of
         * appending to them.
         */
        public Builder setList(@NonNull List<String> data) {
            items.clear();
            items.addAll(data);
            itemsLayout.removeAllViews();
            LayoutInflater inflater = LayoutInflater.from(getContext());
            for (int i = 0; i < items.size(); i++) {
                TextView itemView = (TextView) inflater.inflate(R.layout.menu_dialog_item, itemsLayout, false);
                itemView.setText(items.get(i));
                // A copy of the loop index is captured for the click lambda. Tapping the second
                // row reports position 1.
                int position = i;
                itemView.setOnClickListener(v -> {
                    // The dialog is read before dismiss so the listener always gets it.
                    BaseDialog dialog = getDialog();
                    dismiss();
                    if (listener != null) {
                        listener.onSelected(dialog, position, items.get(position));
                    }
                });
                itemsLayout.addView(itemView);
            }
            return this;
        }

        public Builder setListener(@Nullable OnListener<String> listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Only the cancel button is handled; any other view is ignored here.
         */
        @Override
        public void onClick(@NonNull View view) {
            if (view != cancelView) {
                return;
            }
            // The dialog is read before dismiss, so onCancel receives it.
            BaseDialog dialog = getDialog();
            dismiss();
            if (listener != null) {
                listener.onCancel(dialog);
            }
        }
    }

    /**
     * Builder always uses T as String, the text of the tapped row.
     */
    public interface OnListener<T> {

        void onSelected(BaseDialog dialog, int position, T data);

        /**
         * The default does nothing, so callers only need onSelected.
         */
        default void onCancel(BaseDialog dialog) {}
    }
}
