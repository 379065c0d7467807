/*
 * Runs the app from its launch intent against a freshly started BackendServer and confirms the
 * privacy dialog if one shows. It then builds HomeActivity from the intent that the splash screen
 * started. For each of the four tabs it taps the navigation item and waits for replies. It then
 * renders the window's decor view into an ARGB_8888 bitmap, saves that as a PNG and prints the
 * visible texts. NATIVE graphics mode lets root.draw put real pixels into the bitmap.
 */
package com.cybeto.caihonglvxing

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * The README's start command: the app as a user starts it, against the backend stand-in. Writes a
 * PNG of each home tab to target/start/ and prints the texts that each shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        val server = StandIn.start()
        println("backend stand-in at ${server.url}")
        val app: Application = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        // The dialog appears only on a first start; the safe calls skip the tap when there is
        // none.
        ShadowDialog.getLatestDialog()?.findViewById<View>(R.id.tv_message_confirm)?.performClick()
        StandIn.settle()
        // HomeActivity is built straight from the splash screen's started intent; the splash
        // screen is never paused or stopped here.
        val home = Robolectric.buildActivity(HomeActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        val navigation = home.findViewById<RecyclerView>(R.id.rv_home_navigation)
        val names = listOf("home-posts", "home-explore", "home-message", "home-mine")
        val out = File("target/start").apply { mkdirs() }
        for ((tab, name) in names.withIndex()) {
            navigation.getChildAt(tab).performClick()
            StandIn.settle()
            val root = home.window.decorView
            // createBitmap throws on a zero width or height, so the decor view must already be
            // laid out by setup() and settle().
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            File(out, "$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== tab $tab ($name.png): " + texts(root).joinToString(" | "))
        }
        server.shutdown()
    }

    /**
     * Walks the tree depth-first in child order. A view that is hidden, or that has no visible
     * rectangle on screen, contributes nothing, and neither does its subtree. A TextView
     * contributes its trimmed text if that text is not empty. For example, texts "A " and "" give
     * ["A"].
     */
    private fun texts(view: View): List<String> = when {
        !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.trim()?.takeIf { it.isNotEmpty() })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
