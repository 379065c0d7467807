/*
 * Declares the JPush common service subclass without adding any behaviour.
 */
package com.cybeto.caihonglvxing.push

import cn.jpush.android.service.JCommonService

class PushService : JCommonService()
