// Stand-in for the com.hjq.umeng.sdk library (not served by any registry): only the members this app calls.
package com.hjq.umeng.sdk;

public enum Platform {
    QQ,
    WECHAT
}
