// Stand-in for the JPush / JCore SDK (not served by any registry): a push service that never connects, with only the members this app calls.
package cn.jpush.android.api

class CustomMessage(val extra: String?)
