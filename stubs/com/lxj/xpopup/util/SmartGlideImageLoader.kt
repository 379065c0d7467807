// Stand-in for the XPopup library (not served by any registry): a small popup system with only the members this app calls.
// Loads viewer images with Glide.
package com.lxj.xpopup.util

import android.widget.ImageView
import com.bumptech.glide.Glide

class SmartGlideImageLoader {
    fun loadImage(url: Any?, imageView: ImageView) {
        Glide.with(imageView).load(url).into(imageView)
    }
}
