// Stand-in for the com.hjq.umeng.sdk library (not served by any registry): only the members this app calls.
// Sharing is a whole outside service that is not rebuilt; only the listener type the app implements.
// Java so that overrides may take Platform or Platform? (the callers use both).
package com.hjq.umeng.sdk;

public final class UmengShare {

    private UmengShare() {}

    public interface OnShareListener {

        default void onShareStart(Platform platform) {}

        default void onShareSuccess(Platform platform) {}

        default void onShareFail(Platform platform, Throwable throwable) {}

        default void onShareCancel(Platform platform) {}
    }
}
