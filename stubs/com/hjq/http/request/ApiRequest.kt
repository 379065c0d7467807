// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
package com.hjq.http.request

import androidx.lifecycle.LifecycleOwner
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.hjq.http.config.IRequestApi
import com.hjq.http.config.IRequestServer
import com.hjq.http.listener.OnHttpListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable

/**
 * A request to the configured server: URL = IRequestServer host + api.getApi(), parameters = the
 * non-null fields of the api object (Gson names). The response goes through the configured
 * IRequestHandler with the type named by the listener's generic argument.
 */
abstract class ApiRequest<T : ApiRequest<T>>(lifecycleOwner: LifecycleOwner) :
    HttpRequest<T>(lifecycleOwner) {

    private var requestApi: IRequestApi? = null

    /** The OkHttp request for [url] with [params], as GET or POST. */
    protected abstract fun createRequest(
        server: IRequestServer,
        url: String,
        params: Map<String, Any>
    ): Request

    @Suppress("UNCHECKED_CAST")
    fun api(api: IRequestApi): T {
        requestApi = api
        return this as T
    }

    fun <B> request(listener: OnHttpListener<B>) {
        val api = requestApi ?: throw IllegalStateException("api() must be called before request()")
        val type = findListenerType(listener.javaClass)
        runOnMain {
            if (isDestroyed()) {
                return@runOnMain
            }
            listener.onHttpStart(api)
            val call: Call
            try {
                val server = config.server ?: throw IllegalStateException("EasyConfig has no server")
                call = config.client.newCall(createRequest(server, server.getHost() + api.getApi(), collectParams(api)))
            } catch (e: Exception) {
                deliverFail(listener, api, null, e)
                return@runOnMain
            }
            val observer = bind(call)
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    postToMain {
                        unbind(observer)
                        deliverFail(listener, api, call, e)
                    }
                }

                override fun onResponse(call: Call, response: Response) {
                    val result: Any
                    try {
                        val handler = config.handler ?: throw IllegalStateException("EasyConfig has no handler")
                        result = handler.requestSuccess(this@ApiRequest, response, type)
                    } catch (t: Throwable) {
                        response.close()
                        postToMain {
                            unbind(observer)
                            deliverFail(listener, api, call, t)
                        }
                        return
                    }
                    if (result !is Response && result !is InputStream) {
                        response.close()
                    }
                    postToMain {
                        unbind(observer)
                        if (isDestroyed()) {
                            return@postToMain
                        }
                        @Suppress("UNCHECKED_CAST")
                        listener.onHttpSuccess(result as B)
                        listener.onHttpEnd(api)
                        listener.onEnd(call)
                    }
                }
            })
        }
    }

    /** On the main thread: the handler turns the error into the one the listener gets. */
    private fun deliverFail(listener: OnHttpListener<*>, api: IRequestApi, call: Call?, throwable: Throwable) {
        if (isDestroyed()) {
            return
        }
        val error = config.handler?.requestFail(this, throwable) ?: throwable
        listener.onHttpFail(error)
        listener.onHttpEnd(api)
        listener.onEnd(call)
    }

    /** Renders a parameter value for a query string. */
    protected fun queryValue(value: Any): String = when (value) {
        is String, is Number, is Boolean, is Char, is Enum<*> -> value.toString()
        else -> GSON.toJson(value)
    }

    private companion object {
        val GSON = Gson()

        /** Non-null instance fields of the api object and its superclasses; a subclass field wins. */
        fun collectParams(api: IRequestApi): Map<String, Any> {
            val params = LinkedHashMap<String, Any>()
            var clazz: Class<*>? = api.javaClass
            while (clazz != null && clazz != Any::class.java) {
                for (field in clazz.declaredFields) {
                    // This stub sends fields marked with EasyHttp's @HttpIgnore too, unlike
                    // EasyHttp, which leaves them out of the parameters.
                    if (Modifier.isStatic(field.modifiers) || field.isSynthetic || field.name.contains('$')) {
                        continue
                    }
                    field.isAccessible = true
                    val value = field.get(api) ?: continue
                    // This stub takes a parameter's name only from Gson's @SerializedName;
                    // EasyHttp renames a field with its own @HttpRename annotation.
                    val name = field.getAnnotation(SerializedName::class.java)?.value ?: field.name
                    params.putIfAbsent(name, value)
                }
                clazz = clazz.superclass
            }
            return params
        }

        /** The type argument that the listener's class gives to OnHttpListener. */
        fun findListenerType(listenerClass: Class<*>): Type {
            val bindings = HashMap<TypeVariable<*>, Type>()
            var clazz: Class<*>? = listenerClass
            while (clazz != null) {
                for (supertype in clazz.genericInterfaces + listOfNotNull(clazz.genericSuperclass)) {
                    if (supertype !is ParameterizedType) {
                        continue
                    }
                    val raw = supertype.rawType as Class<*>
                    val args = supertype.actualTypeArguments.map {
                        if (it is TypeVariable<*>) bindings[it] ?: it else it
                    }
                    if (raw == OnHttpListener::class.java) {
                        val found = args[0]
                        return if (found is TypeVariable<*>) Any::class.java else found
                    }
                    raw.typeParameters.forEachIndexed { index, variable -> bindings[variable] = args[index] }
                }
                clazz = clazz.superclass
            }
            return Any::class.java
        }
    }
}
