// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.action;

import android.view.View;

import androidx.annotation.IdRes;

/** Registers the implementing object as click listener of views given by id or by reference. */
public interface ClickAction extends View.OnClickListener {

    <V extends View> V findViewById(@IdRes int id);

    default void setOnClickListener(@IdRes int id, @IdRes int... ids) {
        setOnClickListener(new int[]{id});
        setOnClickListener(ids);
    }

    default void setOnClickListener(@IdRes int[] ids) {
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    default void setOnClickListener(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    @Override
    default void onClick(View view) {
    }
}
