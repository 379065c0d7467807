package com.cybeto.caihonglvxing.user

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer
import java.io.File

/** Steps of the profile and social screens, on top of AppDriver. */
object UserDriver {

    /** Seed user 1 (旅行小助手); user 2 is 山野旅人. */
    const val ME_PHONE = "13800000001"

    /** Launcher → home, logged in by SMS as [phone]. */
    fun loggedInHome(server: BackendServer, phone: String = ME_PHONE): HomeActivity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, phone)
        return home
    }

    /**
     * Opens a home tab. The pager slides to it on drawn frames (ViewPager moves in computeScroll),
     * which Robolectric does not draw: the frames are run here, so that the tab is on the screen.
     */
    fun tab(home: HomeActivity, index: Int) {
        AppDriver.tab(home, index)
        val pager = home.findViewById<ViewPager>(R.id.vp_home_pager)
        repeat(3) { pager.computeScroll() }
        StandIn.settle()
    }

    /** Mine tab → taps the view [id] (a header entry or a MineAdapter row) and returns the screen it opens. */
    fun <T : Activity> fromMine(home: HomeActivity, id: Int): T {
        AppDriver.tab(home, 3)
        home.findViewById<View>(id).performClick()
        return AppDriver.follow(home)
    }

    /** Posts tab (推荐) → the avatar on the first post (the seed post of user 2) → that user's profile. */
    fun profileFromFeed(home: HomeActivity): Activity {
        AppDriver.tab(home, 0)
        val avatar = shown(home.window.decorView, R.id.iv_dynamic_waterfall_avatar) ?: error("no post in the feed")
        avatar.performClick()
        return AppDriver.follow(home)
    }

    /** Scrolls a picker wheel to [position] as a user's swipe does; the wheel settles there. */
    fun pick(activity: Activity, id: Int, position: Int) {
        activity.findViewById<RecyclerView>(id).smoothScrollToPosition(position)
        StandIn.settle(40)
    }

    /** Scrolls the screen until [view] is on it, as a user's swipe does. */
    fun scrollTo(view: View) {
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        StandIn.settle()
    }

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id).text.toString()

    /** The first shown view with [id] under [root]. */
    fun shown(root: View, id: Int): View? {
        if (!root.isShown) return null
        if (root.id == id) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) shown(root.getChildAt(i), id)?.let { return it }
        return null
    }

    /** Shown and on the screen (not on a pager's page beside the current one, not scrolled away). */
    private fun onScreen(view: View) = view.isShown && view.getGlobalVisibleRect(Rect())

    /** The first view on the screen under [root] whose text is [text]. */
    fun findText(root: View, text: String): View? {
        if (!root.isShown) return null
        if (root is TextView && root.text?.toString() == text && onScreen(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Taps the shown text [text] on the screen (the view itself or its nearest clickable parent). */
    fun tapText(activity: Activity, text: String) = tap(findText(activity.window.decorView, text) ?: error("no \"$text\" shown"))

    /** Taps the item [text] of the dialog shown last (menus, share dialog). */
    fun tapInDialog(text: String) {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: error("no dialog shown")
        tap(findText(dialog.window!!.decorView, text) ?: error("no \"$text\" in the dialog: ${dialogTexts()}"))
    }

    fun dialogTexts(): List<String> {
        val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing } ?: return emptyList()
        return texts(dialog.window!!.decorView)
    }

    /** The texts on the screen under [view]. */
    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() && onScreen(view) })
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tap(view: View) {
        var v: View? = view
        while (v != null && !v.hasOnClickListeners()) v = v.parent as? View
        (v ?: view).performClick()
        StandIn.settle()
    }

    /**
     * The screen on top ([top], started for a result by [below]) has finished: its result goes back to
     * [below], as the system does, and the stack moves down.
     */
    fun returnResult(top: Activity, below: Activity): Activity {
        val shadow = shadowOf(top)
        shadowOf(below).receiveResult(top.intent, shadow.resultCode, shadow.resultIntent)
        StandIn.settle()
        return AppDriver.back()
    }

    /**
     * The phone's gallery holds one picture: a PNG of [width]×[height] in the media store, readable
     * with the storage permission granted.
     */
    fun galleryWithOnePicture(width: Int = 400, height: Int = 300): File {
        val app = AppDriver.app
        val file = File(app.getExternalFilesDir(null), "DCIM/picture_${System.nanoTime()}.png")
        file.parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(30, 140, 200)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_EXTERNAL_STORAGE)
        Robolectric.setupContentProvider(Gallery::class.java, MediaStore.AUTHORITY)
        Gallery.paths.clear()
        Gallery.paths.add(file.absolutePath)
        return file
    }

    /** The media store of the phone: the pictures' paths, newest first. */
    class Gallery : ContentProvider() {
        companion object {
            val paths = ArrayList<String>()
        }

        override fun onCreate() = true

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { paths.forEach { addRow(arrayOf(it)) } }

        override fun getType(uri: Uri): String = "image/png"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** In the image picker that [from] opened, taps the first picture; the picker returns it to [from]. */
    fun pickFirstPicture(from: Activity): Activity {
        val picker: Activity = AppDriver.follow(from)
        val list = picker.findViewById<RecyclerView>(R.id.rv_media_select)
        list.getChildAt(0).performClick()
        return returnResult(picker, from)
    }
}
