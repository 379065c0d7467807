// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.hjq.core.action.BundleAction;
import com.hjq.core.action.ClickAction;
import com.hjq.core.action.HandlerAction;

/**
 * Fragment base typed by its host activity: inflates getLayoutId(), then runs initView() and
 * initData() once the view exists. The view is made once and kept for the fragment's life (callers
 * hold its children through lazyFindViewById), so a pager that destroys and re-creates the view
 * gets the same one back. Java so that `attachActivity` and `getAttachActivity()` both work.
 */
public abstract class BaseFragment<A extends BaseActivity> extends Fragment
        implements ClickAction, HandlerAction, BundleAction {

    private A activity;
    private View rootView;
    private boolean initialized;

    @SuppressWarnings("unchecked")
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (A) requireActivity();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (rootView == null) {
            int layoutId = getLayoutId();
            rootView = layoutId > 0 ? inflater.inflate(layoutId, container, false) : null;
        } else if (rootView.getParent() instanceof ViewGroup) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (initialized) {
            return;
        }
        initialized = true;
        initView();
        initData();
    }

    @Override
    public void onDestroy() {
        removeCallbacks();
        super.onDestroy();
    }

    protected abstract int getLayoutId();

    protected abstract void initView();

    protected abstract void initData();

    public A getAttachActivity() {
        return activity;
    }

    @Override
    public Bundle getBundle() {
        return getArguments();
    }

    @Override
    public <V extends View> V findViewById(@IdRes int id) {
        View view = getView();
        return view == null ? null : view.findViewById(id);
    }
}
