/*
 * Read-only contract for a notice: its title, id and cover URL, each nullable.
 */
package com.cybeto.caihonglvxing.ui.widget

interface NoticeBean {
    val title: String?
    val id: Int?
    val cover_url: String?
}
