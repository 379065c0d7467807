// Stand-in for the com.hjq.umeng.sdk library (not served by any registry): only the members this app calls.
// Java so that overrides may take Platform or Platform? (the callers use both).
package com.hjq.umeng.sdk;

public final class UmengLogin {

    private UmengLogin() {}

    public interface OnLoginListener {

        default void onLoginStart(Platform platform) {}

        void onLoginSuccess(Platform platform, LoginData data);

        void onLoginFail(Platform platform, Throwable throwable);

        default void onLoginCancel(Platform platform) {}
    }

    /** The signed-in account; never produced by this stand-in (login always fails). */
    public static final class LoginData {

        private String id;
        private String unionId;
        private String name;
        private String sex;
        private String avatar;

        public String getId() {
            return id;
        }

        public String getUnionId() {
            return unionId;
        }

        public String getName() {
            return name;
        }

        public String getSex() {
            return sex;
        }

        public String getAvatar() {
            return avatar;
        }
    }
}
