// Stand-in for the com.hjq.bar library (not served by any registry): only the members this app calls.
// Java so that overrides may take TitleBar or TitleBar? (the callers use both).
package com.hjq.bar;

public interface OnTitleBarListener {

    default void onLeftClick(TitleBar titleBar) {}

    default void onTitleClick(TitleBar titleBar) {}

    default void onRightClick(TitleBar titleBar) {}
}
