/*
 * Shared steps for the common-screen tests, built on Robolectric shadows. A lazy view-tree walk
 * underlies the text, tap, title bar and dialog helpers; each step that triggers app work ends
 * with StandIn.settle so posted work runs before the next step. Permission helpers set grants on
 * the application and replay the last request's answer; returnResult moves an activity's result to
 * the screen below. MediaStoreStandIn keeps media rows in memory per collection URI, where a row's
 * _id is its list position plus one.
 */
package com.cybeto.caihonglvxing.common

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.fragment.home.HomePostFragment
import com.hjq.bar.TitleBar
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Steps that the common-screen tests share: taps by text, title bars, dialogs, permissions, results. */
object CommonDriver {

    /**
     * Depth-first, pre-order and lazy: each view is yielded before its children, so callers
     * stopping early with first or firstOrNull skip the rest of the tree.
     */
    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    /**
     * isShown also requires every ancestor to be visible, so texts inside hidden containers are
     * left out; blank texts are dropped.
     */
    fun texts(root: View): List<String> =
        views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }.filter { it.isNotBlank() }.toList()

    /**
     * Takes the first match in tree order; on failure the message lists the shown texts to show
     * what was on screen.
     */
    fun withText(root: View, text: String): View =
        views(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text } ?: error("no \"$text\" in ${texts(root)}")

    fun tapText(root: View, text: String) {
        withText(root, text).performClick()
        StandIn.settle()
    }

    /** Taps the right item of the screen's title bar. */
    fun titleRight(activity: Activity) {
        // Uses the first TitleBar in tree order if the window holds several; first throws if there
        // is none.
        views(activity.window.decorView).filterIsInstance<TitleBar>().first().rightView.performClick()
        StandIn.settle()
    }

    /** The dialog shown last (dialogs, XPopup popups), if it is still showing. */
    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /** Taps the item or button showing [text] in the dialog on top (list items by position). */
    fun tapInDialog(text: String) {
        val root = dialog()!!.window!!.decorView
        for (list in views(root).filterIsInstance<AdapterView<*>>()) {
            // Matches items by toString; a list with no matching item is skipped by continue.
            val position = (0 until list.count).firstOrNull { list.getItemAtPosition(it)?.toString() == text } ?: continue
            // getChildAt counts only created child views, so the position is offset by the first
            // visible one: position 5 with first visible 3 uses child 2.
            list.performItemClick(list.getChildAt(position - list.firstVisiblePosition), position, list.getItemIdAtPosition(position))
            StandIn.settle()
            return
        }
        // With no matching list item, falls back to a shown TextView with this text anywhere in
        // the dialog.
        tapText(root, text)
    }

    fun tapInDialog(id: Int) {
        dialog()!!.findViewById<View>(id).performClick()
        StandIn.settle()
    }

    fun grant(vararg permissions: String) = shadowOf(AppDriver.app).grantPermissions(*permissions)

    fun deny(vararg permissions: String) = shadowOf(AppDriver.app).denyPermissions(*permissions)

    /** Answers the system permission dialog that [activity] opened last (grants as set by grant/deny). */
    fun answerPermissionDialog(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission ?: error("no permission was asked for")
        // Results are read from the current grant state, so grant or deny must be called before
        // this.
        val results = request.requestedPermissions.map { activity.checkSelfPermission(it) }.toIntArray()
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results)
        StandIn.settle()
    }

    /** Closes [top], which finished itself with a result, and hands the result to the screen below. */
    fun returnResult(top: Activity): Activity {
        // The result is read before back() closes the top screen.
        val resultCode = shadowOf(top).resultCode
        val data = shadowOf(top).resultIntent
        val below = AppDriver.back()
        // The top screen's own intent is handed back as the request intent together with its
        // result code and data.
        shadowOf(below).receiveResult(top.intent, resultCode, data)
        StandIn.settle()
        return below
    }

    /** The first home tab's recommended feed, laid out. */
    fun feed(home: HomeActivity): RecyclerView {
        AppDriver.tab(home, 0)
        val host = home.supportFragmentManager.fragments.filterIsInstance<HomePostFragment>().single()
        // The !! fails if the recommended page's fragment has not been created.
        val page: Fragment = host.childFragmentManager.findFragmentByTag("home_post_page_0")!!
        return page.requireView().findViewById<RecyclerView>(R.id.rv_home_dynamic_list).also { layout(it) }
    }

    fun layout(view: View) {
        // An exact 1080×1920 measure and layout lets lists create their children without a real
        // window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        view.layout(0, 0, 1080, 1920)
    }

    /** Puts the device's media store in place (Robolectric has none); files are added to it by the test. */
    fun mediaStore(): MediaStoreStandIn =
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)

    /** The device's media store: rows of images and videos (_id, _data, date_added, ...), kept in memory. */
    class MediaStoreStandIn : ContentProvider() {

        // Rows grouped by collection URI in insertion order; a row's index plus one is its _id.
        val rows = LinkedHashMap<Uri, MutableList<ContentValues>>()

        override fun onCreate() = true

        fun add(collection: Uri, path: String) {
            insert(collection, ContentValues().apply {
                put(MediaStore.MediaColumns.DATA, path)
                // Adds the collection's current row count to the seconds, so files added within
                // one second still get rising dates: the third file gets now plus 2.
                put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000 + (rows[collection]?.size ?: 0))
            })
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val list = rows.getOrPut(uri) { mutableListOf() }
            // The values are copied, and the returned URI's id equals the new row's _id because
            // both come from the list size.
            val row = ContentValues(values ?: ContentValues()).apply { put(MediaStore.MediaColumns._ID, list.size + 1L) }
            list.add(row)
            return ContentUris.withAppendedId(uri, list.size.toLong())
        }

        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val columns = projection ?: arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA)
            val cursor = MatrixCursor(columns)
            // Newest date_added first; rows without one sort as 0, and ContentValues.get gives
            // null for columns a row lacks.
            val list = rows[uri].orEmpty().sortedByDescending { it.getAsLong(MediaStore.MediaColumns.DATE_ADDED) ?: 0 }
            list.forEach { row -> cursor.addRow(columns.map { row.get(it) }) }
            return cursor
        }

        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
            val row = rowAt(uri) ?: return 0
            values?.let { row.putAll(it) }
            return 1
        }

        override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
            val row = rowAt(uri) ?: return 0
            // Deleted rows are emptied rather than removed, so later rows keep their positions and
            // the _id lookup in rowAt stays valid.
            row.clear()
            return 1
        }

        override fun getType(uri: Uri): String? = null

        /** A row's file: written through openOutputStream, its path kept in the row's _data. */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            // The file name comes from the URI path with slashes replaced:
            // /external/images/media/1 gives media_external_images_media_1 in the cache directory.
            val file = File(context!!.cacheDir, "media" + uri.path!!.replace('/', '_'))
            // If the URI names no row, nothing is recorded but the file is still opened.
            rowAt(uri)?.put(MediaStore.MediaColumns.DATA, file.path)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }

        private fun rowAt(uri: Uri): ContentValues? {
            // Dropping the last path segment gives the collection URI, and the id minus one gives
            // the list index: .../media/3 reads index 2, and an id outside the list gives null.
            val collection = uri.buildUpon().path(uri.path!!.substringBeforeLast('/')).build()
            return rows[collection]?.getOrNull(ContentUris.parseId(uri).toInt() - 1)
        }
    }
}
