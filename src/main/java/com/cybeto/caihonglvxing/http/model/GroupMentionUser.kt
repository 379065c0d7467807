/*
 * Mutable pairing of a group member with a type code and an optional IntRange.
 */
package com.cybeto.caihonglvxing.http.model

data class GroupMentionUser(
    var type:Int = 0,
    var member: GroupMemberBean? = null,
    var range:IntRange? = null) {
}
