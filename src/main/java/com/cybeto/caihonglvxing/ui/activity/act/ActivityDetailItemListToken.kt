package com.cybeto.caihonglvxing.ui.activity.act

import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.http.model.ActivityDetailItemBean

/**
 * 文件作用：活动详情项列表 Token。
 */
internal class ActivityDetailItemListToken : TypeToken<List<ActivityDetailItemBean>>()
