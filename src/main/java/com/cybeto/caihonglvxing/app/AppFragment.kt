package com.cybeto.caihonglvxing.app

import com.cybeto.caihonglvxing.ktx.toast
import com.hjq.base.BaseFragment
import com.hjq.http.config.IRequestApi
import com.hjq.http.listener.OnHttpListener

/**
 *    desc   : Fragment 业务基类
 *
 * Requests started by the fragment show and hide the host activity's loading dialog and toast
 * their failure.
 */
abstract class AppFragment<A : AppActivity> : BaseFragment<A>(), OnHttpListener<Any> {

    /**
     * [OnHttpListener]：请求开始时显示加载对话框
     */
    override fun onHttpStart(api: IRequestApi) {
        getAttachActivity()?.onHttpStart(api)
    }

    /**
     * [OnHttpListener]：请求失败时提示错误信息
     */
    override fun onHttpFail(throwable: Throwable) {
        toast(throwable.message)
    }

    /**
     * [OnHttpListener]：请求结束时隐藏加载对话框
     */
    override fun onHttpEnd(api: IRequestApi) {
        getAttachActivity()?.onHttpEnd(api)
    }
}
