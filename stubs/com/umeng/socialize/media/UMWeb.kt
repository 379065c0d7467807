// Stand-in for the Umeng share SDK media classes (not served by any registry): a plain data holder
// with only the members this app calls. Callers use both the property form (title = ...) and the
// call form (setTitle(...)), so the property setters carry other JVM names.
package com.umeng.socialize.media

class UMWeb(val url: String) {

    @set:JvmName("assignTitle")
    var title: String? = null

    @set:JvmName("assignDescription")
    var description: String? = null

    @set:JvmName("assignThumb")
    var thumb: UMImage? = null

    fun setTitle(title: String?) {
        this.title = title
    }

    fun setDescription(description: String?) {
        this.description = description
    }

    fun setThumb(thumb: UMImage?) {
        this.thumb = thumb
    }
}
