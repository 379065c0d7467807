// Stand-in for the com.hjq.gson.factory library (not served by any registry): only the members this app calls.
package com.hjq.gson.factory

import com.google.gson.Gson

object GsonFactory {

    private val gson: Gson by lazy { Gson() }

    @JvmStatic
    fun getSingletonGson(): Gson = gson
}
