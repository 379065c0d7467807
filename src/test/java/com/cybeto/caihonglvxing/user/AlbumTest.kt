/*
 * Drives the album screen of the logged-in user 1 through the Mine tab, header and personal data.
 * Each test seeds photos on the server, acts on the grid and its tap menu, then checks the toast
 * and the server's album records. Grid children are taken by position, so every position must
 * already be laid out. The drag test sends its own touch events to the list and advances the main
 * looper between them.
 */
package com.cybeto.caihonglvxing.user

import android.app.Activity
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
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
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AlbumTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Photo 1 has sort_order 2 and photo 2 has sort_order 1, so photo 2 (two.jpg) is shown first;
     * the preview check below depends on this.
     */
    private val twoPhotos = """{"album":[
        {"id":1,"user_id":1,"image_url":"http://127.0.0.1:1/files/album/one.jpg","is_hidden":false,"sort_order":2},
        {"id":2,"user_id":1,"image_url":"http://127.0.0.1:1/files/album/two.jpg","is_hidden":false,"sort_order":1}]}"""

    /**
     * Gives null once the record is gone, which the delete test relies on.
     */
    private fun album(id: Int) = server.collection("album").firstOrNull { it.get("id").asInt == id }

    /** Mine tab → header → personal data → album row. */
    private fun myAlbum(): Activity {
        val home = UserDriver.loggedInHome(server)
        val personal: Activity = UserDriver.fromMine(home, R.id.ll_home_mine_header)
        AppDriver.click(personal, R.id.sb_person_data_album)
        return AppDriver.follow(personal)
    }

    private fun grid(album: Activity) = album.findViewById<RecyclerView>(R.id.rv_album_list)

    /** Taps the photo at [position] and the menu entry [entry]. */
    private fun menu(album: Activity, position: Int, entry: String) {
        grid(album).getChildAt(position).performClick()
        StandIn.settle()
        UserDriver.tapInDialog(entry)
    }

    /** J-USER-ALBUM-VIEW: photos in their order; "查看大图" opens the preview at that photo. */
    @Test
    fun albumShowsPhotosInOrderAndOpensThePreview() {
        server.seed(twoPhotos)
        val album = myAlbum()
        assertEquals("MyAlbumActivity", album.javaClass.simpleName)
        assertEquals(2, grid(album).adapter!!.itemCount)
        // Position 1 is photo 1 (one.jpg), so the preview must open at index 1 of the list.
        grid(album).getChildAt(1).performClick()
        StandIn.settle()
        assertEquals(listOf("查看大图", "隐藏图片", "删除", "取消"), UserDriver.dialogTexts())
        UserDriver.tapInDialog("查看大图")
        val preview: Activity = AppDriver.follow(album)
        assertEquals("ImagePreviewActivity", preview.javaClass.simpleName)
        // The URL list follows the grid's order, photo 2 then photo 1.
        assertEquals(listOf("http://127.0.0.1:1/files/album/two.jpg", "http://127.0.0.1:1/files/album/one.jpg"),
            preview.intent.getStringArrayListExtra("urls"))
        assertEquals(1, preview.intent.getIntExtra("index", -1))
    }

    /** J-USER-ALBUM-ADD: a gallery picture is uploaded and added to the album. */
    @Test
    fun pictureFromTheGalleryIsAddedToTheAlbum() {
        UserDriver.galleryWithOnePicture()
        val album = myAlbum()
        AppDriver.click(album, R.id.btn_add_image)
        UserDriver.pickFirstPicture(album)
        StandIn.settle(40)
        assertEquals("添加成功", AppDriver.lastToast())
        val added = server.collection("album").single()
        assertEquals(1, added.get("user_id").asInt)
        val url = added.get("image_url").asString
        // The stored file is looked up by the part of the URL after "/album/".
        assertTrue(server.file("album/" + url.substringAfterLast("/album/"))!!.isNotEmpty())
        assertEquals(1, grid(album).adapter!!.itemCount)
    }

    /** J-USER-ALBUM-HIDE: hiding and publishing again toggle the photo. */
    @Test
    fun photoIsHiddenAndPublishedAgain() {
        server.seed(twoPhotos)
        val album = myAlbum()
        // Position 0 is photo 2, so photo 2's record is the one that must become hidden.
        menu(album, 0, "隐藏图片")
        assertEquals("操作成功", AppDriver.lastToast())
        assertEquals(true, album(2)!!.get("is_hidden").asBoolean)
        // The menu is opened again and now offers to publish the photo instead of hiding it.
        grid(album).getChildAt(0).performClick()
        StandIn.settle()
        assertTrue(UserDriver.dialogTexts().contains("公开图片"))
        UserDriver.tapInDialog("公开图片")
        assertEquals(false, album(2)!!.get("is_hidden").asBoolean)
    }

    /** J-USER-ALBUM-DELETE: the photo is removed and the grid reloads. */
    @Test
    fun photoIsDeleted() {
        server.seed(twoPhotos)
        val album = myAlbum()
        // Deleting position 0 removes photo 2 and leaves only photo 1 in the grid.
        menu(album, 0, "删除")
        assertEquals("删除成功", AppDriver.lastToast())
        assertEquals(null, album(2))
        assertEquals(1, grid(album).adapter!!.itemCount)
    }

    /** J-USER-ALBUM-SORT: a long-press drag of the first photo past the second sends the new order. */
    @Test
    fun dragReordersThePhotos() {
        server.seed(twoPhotos)
        val album = myAlbum()
        val list = grid(album)
        val first = list.getChildAt(0)
        // A shift of 1.25 widths takes the first photo's centre to 1.75 widths from its left edge,
        // into the next cell. The expected order then puts photo 1 at 0 and photo 2 at 1.
        drag(list, first, first.width + first.width / 4f)
        assertEquals("排序已更新", AppDriver.lastToast())
        assertEquals(0, album(1)!!.get("sort_order").asInt)
        assertEquals(1, album(2)!!.get("sort_order").asInt)
    }

    /** Long press on [item], move it right by [dx], release. */
    private fun drag(list: RecyclerView, item: View, dx: Float) {
        // Every event of the gesture shares this down time, as MotionEvent.obtain takes the
        // gesture's start time.
        val down = SystemClock.uptimeMillis()
        val x = item.left + item.width / 2f
        val y = item.top + item.height / 2f
        fun send(action: Int, atX: Float) {
            val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, atX, y, 0)
            list.dispatchTouchEvent(event)
            // Returns the event to MotionEvent's pool once the list has handled it.
            event.recycle()
        }
        send(MotionEvent.ACTION_DOWN, x)
        // Holding for 800 ms lets the long-press timeout pass before any move, so the list treats
        // the gesture as a drag.
        ShadowLooper.idleMainLooper(800, TimeUnit.MILLISECONDS)
        for (step in 1..10) {
            // Ten equal moves; step 5, for example, is at x + dx / 2. Each move is followed by 20
            // ms of looper time.
            send(MotionEvent.ACTION_MOVE, x + dx * step / 10)
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
        }
        // The release comes at the final position, x + dx.
        send(MotionEvent.ACTION_UP, x + dx)
        // Gives the resulting sort request time to reach the server before the records are
        // checked.
        StandIn.settle(40)
    }
}
