/*
 * Holds one schedule entry's title and content, both defaulting to empty strings.
 */
package com.cybeto.caihonglvxing.http.model

data class ActivityScheduleRequestItem(
    val title:String = "",
    val content:String = ""
)
