// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
package cn.jpush.android.api

class JPushMessage(
    val errorCode: Int,
    val alias: String?,
    val tags: Set<String>?,
    val sequence: Int
)
