// Stand-in for the AMap SDK (its served packages hold phone-native code only): a plain stand-in with only the members this app calls.
// Privacy-compliance switches: nothing is sent anywhere by this stand-in, so they are no-ops.
package com.amap.api.services.core

import android.content.Context

object ServiceSettings {
    @JvmStatic
    fun updatePrivacyShow(context: Context, isContains: Boolean, isShow: Boolean) {}

    @JvmStatic
    fun updatePrivacyAgree(context: Context, isAgree: Boolean) {}
}
