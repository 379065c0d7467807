// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.recycler;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Vertical picker: shows maxItem rows, snaps a row to the centre and reports the centred row.
 * Java so that `pickedPosition` and `getPickedPosition()` both work from Kotlin.
 */
public final class PickerLayoutManager extends LinearLayoutManager {

    private final int maxItem;
    private final LinearSnapHelper snapHelper = new LinearSnapHelper();
    private RecyclerView recyclerView;
    private OnPickerListener listener;

    private PickerLayoutManager(Context context, int maxItem) {
        // This stub always builds a vertical picker, whereas the library's builder can also set a
        // horizontal orientation.
        super(context, RecyclerView.VERTICAL, false);
        this.maxItem = maxItem;
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return false;
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        if (getItemCount() > 0 && maxItem > 0) {
            View child = recycler.getViewForPosition(0);
            measureChildWithMargins(child, 0, 0);
            int itemWidth = getDecoratedMeasuredWidth(child);
            int itemHeight = getDecoratedMeasuredHeight(child);
            recycler.recycleView(child);

            width = chooseSize(widthSpec, itemWidth + getPaddingLeft() + getPaddingRight(), getMinimumWidth());
            if (View.MeasureSpec.getMode(heightSpec) != View.MeasureSpec.EXACTLY) {
                height = itemHeight * maxItem;
            }
            // Room above and below lets the first and last rows reach the centre.
            int padding = (height - itemHeight) / 2;
            if (recyclerView != null && recyclerView.getPaddingTop() != padding) {
                recyclerView.setPadding(recyclerView.getPaddingLeft(), padding, recyclerView.getPaddingRight(), padding);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = view;
        view.setClipToPadding(false);
        snapHelper.attachToRecyclerView(view);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        snapHelper.attachToRecyclerView(null);
        recyclerView = null;
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state == RecyclerView.SCROLL_STATE_IDLE && listener != null && recyclerView != null) {
            listener.onPicked(recyclerView, getPickedPosition());
        }
    }

    /** Adapter position of the row nearest the centre, 0 before any row is laid out. */
    public int getPickedPosition() {
        int center = getHeight() / 2;
        int picked = 0;
        int distance = Integer.MAX_VALUE;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childCenter = (getDecoratedTop(child) + getDecoratedBottom(child)) / 2;
            int d = Math.abs(childCenter - center);
            if (d < distance) {
                distance = d;
                picked = getPosition(child);
            }
        }
        return picked;
    }

    public void setOnPickerListener(OnPickerListener listener) {
        this.listener = listener;
    }

    public static final class Builder {

        private final Context context;
        /**
         * This builder takes only a row count and a listener, so every row keeps full size and
         * opacity. The library's picker scales and fades rows as they move away from the centre.
         */
        private int maxItem = 3;
        private OnPickerListener listener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMaxItem(int maxItem) {
            this.maxItem = maxItem;
            return this;
        }

        public Builder setOnPickerListener(OnPickerListener listener) {
            this.listener = listener;
            return this;
        }

        public PickerLayoutManager build() {
            PickerLayoutManager manager = new PickerLayoutManager(context, maxItem);
            manager.setOnPickerListener(listener);
            return manager;
        }
    }

    public interface OnPickerListener {

        void onPicked(RecyclerView recyclerView, int position);
    }
}
