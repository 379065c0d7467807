// Stand-in for the com.hjq.base library (not served by any registry): only the members this app calls.
package com.hjq.base

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.SparseArray
import androidx.appcompat.app.AppCompatActivity
import com.hjq.core.action.BundleAction
import com.hjq.core.action.ClickAction
import com.hjq.core.action.ContextAction
import com.hjq.core.action.HandlerAction
import kotlin.random.Random

/**
 * Activity base: inflates getLayoutId(), then runs initView() and initData(); reads intent extras
 * (BundleAction), registers click listeners (ClickAction), posts delayed work (HandlerAction) and
 * starts activities for a result delivered to a callback.
 */
abstract class BaseActivity : AppCompatActivity(), ContextAction, ClickAction, HandlerAction, BundleAction {

    private val activityCallbacks = SparseArray<OnActivityCallback>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initLayout()
        initView()
        initData()
    }

    /** Sets the content view; subclasses can extend it to set up what the layout holds before initView(). */
    protected open fun initLayout() {
        val layoutId = getLayoutId()
        if (layoutId > 0) {
            setContentView(layoutId)
        }
    }

    protected abstract fun getLayoutId(): Int

    protected abstract fun initView()

    protected abstract fun initData()

    override fun getContext(): Context = this

    override fun getBundle(): Bundle? = intent.extras

    fun startActivityForResult(intent: Intent, callback: OnActivityCallback?) {
        // Request codes must fit in the lower 16 bits.
        var requestCode: Int
        do {
            requestCode = Random.nextInt(1 shl 16)
        } while (activityCallbacks.get(requestCode) != null)
        if (callback != null) {
            activityCallbacks.put(requestCode, callback)
        }
        @Suppress("DEPRECATION")
        startActivityForResult(intent, requestCode)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val callback = activityCallbacks.get(requestCode)
        if (callback != null) {
            activityCallbacks.remove(requestCode)
            callback.onActivityResult(resultCode, data)
            return
        }
        @Suppress("DEPRECATION")
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onDestroy() {
        removeCallbacks()
        super.onDestroy()
    }

    fun interface OnActivityCallback {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }
}
