// Stand-in for the com.hjq.core library (not served by any registry): only the members this app calls.
package com.hjq.core.action;

import android.content.Context;

/** Gives the context of an activity, adapter or dialog builder; Java so that both `context` and `getContext()` work from Kotlin. */
public interface ContextAction {

    Context getContext();
}
