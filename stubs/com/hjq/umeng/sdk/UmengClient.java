// Stand-in for the com.hjq.umeng.sdk library (not served by any registry): only the members this app calls.
// Third-party sign-in is a whole outside service that is not rebuilt here: no client app counts as
// installed and every login or share attempt reports a failure to the listener.
package com.hjq.umeng.sdk;

import android.app.Activity;
import android.content.Context;

import com.umeng.socialize.media.UMWeb;

public final class UmengClient {

    private UmengClient() {}

    public static boolean isAppInstalled(Context context, Platform platform) {
        return false;
    }

    public static void login(Activity activity, Platform platform, UmengLogin.OnLoginListener listener) {
        listener.onLoginStart(platform);
        listener.onLoginFail(platform, new UnsupportedOperationException("第三方登录服务不可用"));
    }

    public static void share(Activity activity, Platform platform, UMWeb web, UmengShare.OnShareListener listener) {
        if (listener == null) {
            return;
        }
        listener.onShareStart(platform);
        listener.onShareFail(platform, new UnsupportedOperationException("第三方分享服务不可用"));
    }
}
