/*
 * Turns OkHttp responses into the value type the EasyHttp caller asked for, and failures into
 * HttpException types with localized messages. requestSuccess returns raw Response, Headers,
 * InputStream or Bitmap unread; otherwise it reads the body once, rejects non-2xx statuses, parses
 * JSON with the shared Gson and checks HttpData business codes. downloadFail rewrites messages for
 * download errors and passes the rest to requestFail. A 401 seen in either the status or the
 * parsed code triggers handle401Error.
 */
package com.cybeto.caihonglvxing.http.model

import android.app.Application
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.http.exception.ResultException
import com.cybeto.caihonglvxing.http.exception.TokenException
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.manager.WebSocketManager
import com.cybeto.caihonglvxing.ui.activity.account.LoginActivity
import com.hjq.core.ktx.createIntent
import com.hjq.core.manager.ActivityManager
import com.hjq.gson.factory.GsonFactory
import com.hjq.http.EasyLog
import com.hjq.http.config.IRequestHandler
import com.hjq.http.exception.CancelException
import com.hjq.http.exception.DataException
import com.hjq.http.exception.FileMd5Exception
import com.hjq.http.exception.HttpException
import com.hjq.http.exception.NetworkException
import com.hjq.http.exception.NullBodyException
import com.hjq.http.exception.ResponseException
import com.hjq.http.exception.ServerException
import com.hjq.http.exception.TimeoutException
import com.hjq.http.request.HttpRequest
import okhttp3.Headers
import okhttp3.Response
import timber.log.Timber
import java.io.IOException
import java.io.InputStream
import java.lang.reflect.Type
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 *    desc   : 请求结果处理类
 */
internal class RequestHandler(
    private val application: Application
) : IRequestHandler {

    @Throws(
        Throwable::class
    )
    /**
     * Type checks run before the body is read, since it can be read only once; later steps all use
     * one String copy.
     */
    override fun requestSuccess(
        httpRequest: HttpRequest<*>,
        response: Response,
        type: Type
    ): Any {

        // 返回的响应对象就不读了
        if (Response::class.java == type) {
            // Returned unread, so the caller owns the body and must consume or close it.
            return response
        }

        // 返回的头就不读了
        if (Headers::class.java == type) {
            return response.headers
        }

        val body = response.body
            ?: throw NullBodyException(application.getString(R.string.http_response_null_body))

        // 如果是流就直接返回了
        if (InputStream::class.java == type) {
            return body.byteStream()
        }

        if (Bitmap::class.java == type) {
            return BitmapFactory.decodeStream(body.byteStream())
        }

        //获取Http报文
        val text: String
        try {
            // Reads the whole body into memory; a read failure becomes a DataException rather than
            // surfacing as a raw IOException.
            text = body.string()
        } catch (e: IOException) {
            throw DataException(application.getString(R.string.http_data_explain_error), e)
        }

        // 打印这个 Json 或者 XML 字符串
        EasyLog.printJson(httpRequest, text)

        // Error statuses never return a value: a readable server message becomes a
        // ResultException, anything else a ResponseException with the status.
        if (!response.isSuccessful) {
            // 如果是401错误，直接处理
            if (response.code == 401) {
                handle401Error()
            }

            // 尝试从错误响应中解析业务信息，解析失败则忽略
            try {
                // Parsed as plain HttpData just to read code and message; malformed JSON is caught
                // and ignored below.
                val data = GsonFactory.getSingletonGson().fromJson(text, HttpData::class.java)
                // 判断解析结果不为空
                if (data != null) {
                    val message = data.message
                    // 如果是 401 错误，处理登出逻辑
                    if (data.code == 401) {
                        handle401Error()
                    }

                    // 判断 message 是否为空
                    if (message.isNotEmpty()) {
                        // 抛出业务异常
                        throw ResultException(message, data)
                    }
                }
            } catch (e: ResultException) {
                // Rethrown explicitly so the catch-all below does not swallow the business error.
                throw e
            } catch (ignored: Exception) {
            }

            // E.g. status 503, reason Service Unavailable, fill the template's two slots.
            throw ResponseException(
                String.format(
                    application.getString(R.string.http_response_error),
                    response.code,
                    response.message
                ), response
            )
        }

        // 返回的字符串就包装一下再返回
        if (String::class.java == type) {
            // Only reached for 2xx statuses, so String callers get the raw text without any
            // business-code check.
            return text
        }

        val data: Any
        // A request typed Any is still parsed as HttpData so its business code gets checked below.
        try {
            // 通过 Gson 将 Json 串解析成 Bean 实体类
            data = GsonFactory.getSingletonGson().fromJson(
                text,
                if (Any::class.java == type) HttpData::class.java else type
            )
        } catch (e: Exception) {
            // For Any, an unparseable body counts as success and yields an empty string instead of
            // a DataException.
            if (Any::class.java == type) {
                return ""
            }
            throw DataException(application.getString(R.string.http_data_explain_error), e)
        }

        // Beans that are not HttpData skip the header copy and business check and are returned as
        // parsed.
        if (data is HttpData<*>) {
            val httpData = data

            // 记录 Http 响应头
            val headers = response.headers
            // Insertion order follows the response; a header name repeated in the response keeps
            // only its last value here.
            val headersMap: MutableMap<String, String> = LinkedHashMap()
            for (i in 0 until headers.size) {
                headersMap[headers.name(i)] = headers.value(i)
            }
            httpData.responseHeaders = headersMap

            // 判断业务码不等于成功的状态码
            if (!httpData.isRequestSuccess) {
                // Token invalidation is checked first, so a token failure throws TokenException
                // and never reaches the 401 cleanup on this path.
                if (httpData.isTokenInvalidation) {
                    throw TokenException(application.getString(R.string.http_token_error))
                }
                // 如果是 401 错误，处理登出逻辑
                if (httpData.code == 401) {
                    handle401Error()
                }
                throw ResultException(httpData.message, data)
            }
        }

        //返回的类型若是Any
        if (Any::class.java == type) {
            // Any callers only learn that the call passed; the parsed data is dropped.
            return ""
        }
        return data
    }

    /**
     * HttpException types pass through after side effects; the timeout and unknown-host branches
     * must precede the IOException one, as both are IOException subclasses.
     */
    override fun requestFail(
        httpRequest: HttpRequest<*>,
        throwable: Throwable
    ): Throwable {
        // 判断这个异常是不是自己抛的
        if (throwable is HttpException) {
            // TokenException, thrown by requestSuccess for an invalidated token, sends the user
            // back to the login screen.
            if (throwable is TokenException) {
                // Token 已过期，需要重新登录
                val app = ActivityManager.getApplication()
                app.startActivity(app.createIntent(LoginActivity::class.java))
                ActivityManager.finishAllActivities(LoginActivity::class.java)
            }

            // 处理401错误（禁用状态）
            if (throwable is ResponseException) {
                val responseEx = throwable
                val response = responseEx.response
                // 如果是 401 错误，处理登出逻辑
                if (response != null && response.code == 401) {
                    handle401Error()
                }
            }
            if (throwable is ResultException) {
                val resultEx = throwable
                val httpData = resultEx.httpData
                // 如果是 401 错误，处理登出逻辑
                if (httpData != null && httpData.code == 401) {
                    handle401Error()
                }
            }

            return throwable
        }
        // 判断这个异常是不是连接超时异常
        else if (throwable is SocketTimeoutException) {
            return TimeoutException(application.getString(R.string.http_server_out_time), throwable)
        }
        // 判断这个异常是不是主机解析异常
        else if (throwable is UnknownHostException) {
            val manager =
                application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val info: NetworkInfo? = manager.getActiveNetworkInfo()

            // Lookup failed while connected, so the server is blamed; without an active network it
            // is a NetworkException.
            if (info != null && info.isConnected()) {
                return ServerException(
                    application.getString(R.string.http_server_error),
                    throwable
                )
            }

            return NetworkException(
                application.getString(R.string.http_network_error),
                throwable
            )
        }
        // 判断这个异常是不是请求取消异常
        else if (throwable is IOException) {
            // Every remaining I/O error is reported as a cancellation, whatever its actual cause.
            return CancelException(
                application.getString(R.string.http_request_cancel),
                throwable
            )
        }

        //未知异常
        return HttpException(throwable.message, throwable)
    }

    /**
     * 处理401错误，清除用户缓存并发送登出通知
     */
    private fun handle401Error() {
        // Only side effects here; the caller still throws its own exception afterwards.
        Timber.d("RequestHandler 检测到401错误，清空用户缓存")

        // 清除用户缓存
        UserCacheManager.clearCache()

        // 断开WebSocket连接
        WebSocketManager.getInstance().disconnect()

        // 发送用户登出通知
        val intent = Intent("UserLogoutNotification")
        // Receivers must register for exactly this action string; the intent carries no extras.
        application.sendBroadcast(intent)

        Timber.d("RequestHandler 401错误处理完成，用户缓存已清空")
    }

    /**
     * Download errors keep their exception and only get a localized message; others go through
     * requestFail.
     */
    override fun downloadFail(httpRequest: HttpRequest<*>, throwable: Throwable): Throwable {
        return if (throwable is ResponseException) {
            // 根据 HTTP 状态码生成错误信息
            if (throwable.response.code == 401) {
                handle401Error()

            }

            throwable.setMessage(
                String.format(
                    application.getString(R.string.http_response_error),
                    throwable.response.code,
                    throwable.response.message
                )
            )
            throwable
        } else if (throwable is NullBodyException) {
            throwable.setMessage(application.getString(R.string.http_response_null_body))
            throwable
        } else if (throwable is FileMd5Exception) {
            throwable.setMessage(application.getString(R.string.http_response_md5_error))
            throwable
        } else {
            requestFail(httpRequest, throwable)
        }
    }


}
