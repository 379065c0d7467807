/*
 * Gives the HTTP library a base URL made of AppConfig's host plus a fixed API path, and sends POST
 * bodies as JSON.
 */
package com.cybeto.caihonglvxing.http.model

import com.cybeto.caihonglvxing.other.AppConfig
import com.hjq.http.config.IHttpPostBodyStrategy
import com.hjq.http.config.IRequestServer
import com.hjq.http.model.RequestBodyType

class RequestServer : IRequestServer {

    override fun getHost(): String {
        return AppConfig.getHostUrl() + "travel_api_p_p_m/v2/"
    }

    override fun getBodyType(): IHttpPostBodyStrategy {
        return RequestBodyType.JSON
    }
}
