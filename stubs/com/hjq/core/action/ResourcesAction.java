// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.action;

import androidx.annotation.StringRes;

public interface ResourcesAction extends ContextAction {

    default String getString(@StringRes int id) {
        return getContext().getString(id);
    }
}
