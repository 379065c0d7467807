/*
 * Walks from the feed to a post's detail and taps the author's avatar to reach their profile.
 * Tapping the profile avatar must open ImagePreviewActivity with exactly one page and a hidden
 * page indicator, and a tap on that page must finish it. Before launch, user 2 is patched on the
 * server so that their avatar points at a file under filesUrl.
 */
package com.cybeto.caihonglvxing.common

import android.app.Activity
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImagePreviewTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-COM-IMAGE-PREVIEW: an author's avatar on their profile opens full-screen; a tap on the image closes it. */
    @Test
    fun profileAvatarOpensFullScreenAndATapCloses() {
        server.patch("users", 2, """{"avatar":"${server.filesUrl}avatar/2.png"}""")
        val home = AppDriver.launchHome()
        CommonDriver.feed(home).getChildAt(0).performClick()
        val detail: Activity = AppDriver.follow(home)
        // The detail content is laid out first so the avatar view exists in the tree when it is
        // searched for by id.
        CommonDriver.layout(detail.findViewById<View>(android.R.id.content))
        CommonDriver.views(detail.window.decorView).first { it.id == R.id.iv_post_detail_avatar }.performClick()
        val profile: Activity = AppDriver.follow(detail)
        AppDriver.click(profile, R.id.iv_other_avatar)
        val preview: Activity = AppDriver.follow(profile)
        assertEquals("ImagePreviewActivity", preview.javaClass.simpleName)
        val pages = preview.findViewById<RecyclerView>(R.id.rv_image_preview).also { CommonDriver.layout(it) }
        // Only one page is expected because the profile hands over a single avatar image, and with
        // one page the indicator below is GONE.
        assertEquals(1, pages.adapter!!.itemCount)
        assertEquals(View.GONE, preview.findViewById<TextView>(R.id.tv_image_preview_indicator).visibility)
        pages.getChildAt(0).performClick()
        assertTrue(preview.isFinishing)
    }
}
