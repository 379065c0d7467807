package com.cybeto.caihonglvxing.ui.activity.common;

import android.content.Intent;

import com.hjq.base.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片选择页（本机相册，见 MediaSelectActivity）。
 *
 * Java because callers override OnImageSelectListener.onSelected with both List<String> and
 * MutableList<String>, which only a platform type allows.
 */
public final class ImageSelectActivity extends MediaSelectActivity {

    public static void start(BaseActivity activity, OnImageSelectListener listener) {
        start(activity, 1, listener);
    }

    public static void start(BaseActivity activity, int maxSelect, OnImageSelectListener listener) {
        Intent intent = new Intent(activity, ImageSelectActivity.class);
        intent.putExtra(INTENT_KEY_MAX_SELECT, maxSelect);
        activity.startActivityForResult(intent, (resultCode, data) -> {
            if (listener == null) {
                return;
            }
            ArrayList<String> paths = data == null ? null : data.getStringArrayListExtra(INTENT_KEY_OUT_PATHS);
            if (resultCode == RESULT_OK && paths != null && !paths.isEmpty()) {
                listener.onSelected(paths);
            } else {
                listener.onCancel();
            }
        });
    }

    @Override
    protected boolean isVideo() {
        return false;
    }

    public interface OnImageSelectListener {

        /** 选中图片的本地路径 */
        void onSelected(List<String> data);

        default void onCancel() {}
    }
}
