/*
 * Tests picking photos for a new post. Each test writes small files to the cache directory and
 * registers them in the media store. It then logs in, opens the new-post screen and goes through
 * the add tile's dialog to ImageSelectActivity. With permission granted, two of three photos are
 * chosen and must reach PostPublishImageAdapter in order; with permission denied, the picker
 * toasts, finishes and adds nothing. addMedia lives in the companion object so that VideoTest can
 * reuse it to reach the video picker.
 */
package com.cybeto.caihonglvxing.common

import android.Manifest
import android.app.Activity
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.adapter.PostPublishImageAdapter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MediaPickTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-COM-MEDIA-PICK: the new post's add tile → 图片 → the device's photos, newest first; two chosen come back. */
    @Test
    fun photosPickedFromTheDeviceShowInTheNewPost() {
        val media = CommonDriver.mediaStore()
        // Three 64-byte files, IMG_1 to IMG_3, are added to the media store in that order. The
        // picker is expected to list the last one added first.
        val photos = (1..3).map { photo("IMG_$it.jpg") }
        photos.forEach { media.add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, it.path) }
        CommonDriver.grant(Manifest.permission.READ_MEDIA_IMAGES)
        val newPost = openNewPost()

        val picker = addMedia(newPost, "图片")
        assertEquals("ImageSelectActivity", picker.javaClass.simpleName)
        val grid = picker.findViewById<RecyclerView>(R.id.rv_media_select).also { CommonDriver.layout(it) }
        assertEquals(3, grid.childCount)
        // Because the list is newest first, the first two cells are IMG_3 and IMG_2. That is why
        // the result expected below is photos[2] followed by photos[1].
        grid.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        CommonDriver.layout(grid)
        // The confirm label counts the picks against a limit of nine, so two picks read 确定(2/9).
        // The grid is laid out again before this so the label has been redrawn.
        assertTrue(CommonDriver.texts(picker.window.decorView).contains("确定(2/9)"))
        CommonDriver.titleRight(picker)

        CommonDriver.returnResult(picker)
        val adapter = newPost.findViewById<RecyclerView>(R.id.rv_images).adapter as PostPublishImageAdapter
        assertEquals(listOf(photos[2].path, photos[1].path), adapter.getItems())
    }

    /** Without the photo permission the picker says why and closes; nothing is added. */
    @Test
    fun refusedPhotoPermissionClosesThePicker() {
        CommonDriver.mediaStore().add(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, photo("IMG_1.jpg").path)
        CommonDriver.deny(Manifest.permission.READ_MEDIA_IMAGES)
        val newPost = openNewPost()
        val picker = addMedia(newPost, "图片")
        CommonDriver.answerPermissionDialog(picker)
        assertEquals("需要存储权限才能选择相册内容", AppDriver.lastToast())
        assertTrue(picker.isFinishing)
        // The result of the finished picker is still delivered, and the adapter must stay empty
        // after it.
        CommonDriver.returnResult(picker)
        val adapter = newPost.findViewById<RecyclerView>(R.id.rv_images).adapter as PostPublishImageAdapter
        assertTrue(adapter.getItems().isEmpty())
    }

    private fun photo(name: String): File =
        File(AppDriver.app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

    private fun openNewPost(): Activity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000041")
        AppDriver.tab(home, 0)
        AppDriver.click(home, R.id.iv_home_post_publish)
        return AppDriver.follow(home)
    }

    companion object {
        /** Taps the new post's add tile and chooses [kind] (图片 / 视频); returns the picker. */
        fun addMedia(newPost: Activity, kind: String): Activity {
            val tiles = newPost.findViewById<RecyclerView>(R.id.rv_images).also { CommonDriver.layout(it) }
            // The add tile is the last child of rv_images and comes after any media already added,
            // so the index is childCount - 1.
            tiles.getChildAt(tiles.childCount - 1).performClick()
            // The tap opens a choice dialog, and settling first lets it appear before tapInDialog
            // searches it for [kind].
            StandIn.settle()
            CommonDriver.tapInDialog(kind)
            return AppDriver.follow(newPost)
        }
    }
}
