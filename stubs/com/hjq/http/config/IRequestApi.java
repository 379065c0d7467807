// Stand-in for the EasyHttp library (com.hjq.http, not served by any registry): only the members this app calls.
// Java, so that implementations may declare getApi() as returning String or String? (both occur).
package com.hjq.http.config;

public interface IRequestApi {

    /** Path of the request, relative to the host of the configured IRequestServer. */
    String getApi();
}
