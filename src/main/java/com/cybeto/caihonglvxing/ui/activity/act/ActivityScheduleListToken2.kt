package com.cybeto.caihonglvxing.ui.activity.act

import com.google.gson.reflect.TypeToken
import com.cybeto.caihonglvxing.http.model.ActivityScheduleBean

/**
 * 文件作用：活动日程列表 Token。
 */
internal class ActivityScheduleListToken2 : TypeToken<List<ActivityScheduleBean>>()
