// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
package cn.jpush.android.api

fun interface TagAliasCallback {
    fun gotResult(code: Int, alias: String?, tags: Set<String>?)
}
