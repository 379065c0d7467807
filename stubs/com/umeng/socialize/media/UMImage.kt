// Stand-in for the Umeng share SDK media classes (not served by any registry): a plain data holder
// with only the members this app calls.
package com.umeng.socialize.media

import android.content.Context

class UMImage(context: Context, val imageUrl: String)
