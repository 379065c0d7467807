/*
 * Gives Gson the full List<ActivityDetailItemBean> type at runtime, which type erasure would
 * otherwise hide.
 */
package com.cybeto.caihonglvxing.ui.activity.act

import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

class ActivityDetailItemListTypeToken : TypeToken<List<ActivityDetailItemBean>>()
