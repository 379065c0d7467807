/*
 * Tests the video player from two entry points. The first test uploads a 4096-byte video and seeds
 * a video post pointing at it, then opens that post from the feed and starts the player from the
 * play icon. It checks that 下载 writes the same bytes to a finished media store video row. The
 * second test picks a local clip for a new post through MediaPickTest.addMedia and opens it from
 * the post's tile. It checks that a confirmed 删除 removes the file and closes the player.
 */
package com.cybeto.caihonglvxing.common

import android.Manifest
import android.app.Activity
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.widget.PlayerView
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-COM-VIDEO: a video post's play button opens the player; 下载 saves the video to the album. */
    @Test
    fun feedVideoPlaysAndIsSavedToTheAlbum() {
        // Byte i is i mod 251, so the content varies (byte 250 is 250, byte 251 is 0). This lets
        // the byte-for-byte comparison at the end catch truncated or shifted data.
        val video = ByteArray(4096) { (it % 251).toByte() }
        putFile("post/trip.mp4", video, "video/mp4")
        // Seeds one post whose video_url points at the file uploaded just above. Its text 山顶日出 is
        // what the feed row is found by below.
        server.seed("""{"posts":[{"id":2,"user_id":2,"content":"山顶日出","type":1,"tags":[],
            "video_url":"${server.filesUrl}post/trip.mp4","cover_url":"${server.filesUrl}post/trip.jpg","image_width":720,"image_height":1280}]}""")
        val media = CommonDriver.mediaStore()
        val home = AppDriver.launchHome()
        val feed = CommonDriver.feed(home)
        (0 until feed.childCount).map { feed.getChildAt(it) }
            .first { CommonDriver.texts(it).contains("山顶日出") }.performClick()
        val detail: Activity = AppDriver.follow(home)
        CommonDriver.layout(detail.findViewById<View>(android.R.id.content))
        val play = CommonDriver.views(detail.window.decorView).filterIsInstance<ImageView>()
            .first { it.hasOnClickListeners() && it.drawable?.let { d -> shadowOf(d).createdFromResId } == R.drawable.video_play }
        play.performClick()
        val player: Activity = AppDriver.follow(detail)
        assertEquals("VideoPlayerActivity", player.javaClass.simpleName)
        val view = player.findViewById<PlayerView>(R.id.player_view)
        // The first two texts are the player's title and action. A remote video shows 视频详情 and 下载,
        // while the local one in the next test shows 视频 and 删除.
        assertEquals(listOf("视频详情", "下载"), CommonDriver.texts(view).take(2))

        CommonDriver.tapText(view, "下载")
        StandIn.settle()
        assertEquals("视频已保存到相册", AppDriver.lastToast())
        val saved = media.rows[MediaStore.Video.Media.EXTERNAL_CONTENT_URI]!!.single()
        assertEquals("视频详情.mp4", saved.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        // IS_PENDING 0 means the row was published after the write finished, so the DATA file read
        // next is complete.
        assertEquals(0, saved.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        assertArrayEquals(video, File(saved.getAsString(MediaStore.MediaColumns.DATA)).readBytes())
    }

    /** A video picked for a new post plays as a local file; 删除 (confirmed) deletes the file. */
    @Test
    fun pickedLocalVideoPlaysAndCanBeDeleted() {
        // Only whether this file still exists is checked at the end.
        val clip = File(AppDriver.app.cacheDir, "VID_1.mp4").apply { writeBytes(ByteArray(256)) }
        CommonDriver.mediaStore().add(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip.path)
        CommonDriver.grant(Manifest.permission.READ_MEDIA_VIDEO)
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000042")
        AppDriver.tab(home, 0)
        AppDriver.click(home, R.id.iv_home_post_publish)
        val newPost: Activity = AppDriver.follow(home)
        val picker = MediaPickTest.addMedia(newPost, "视频")
        assertEquals("VideoSelectActivity", picker.javaClass.simpleName)
        picker.findViewById<RecyclerView>(R.id.rv_media_select).also { CommonDriver.layout(it) }.getChildAt(0).performClick()
        CommonDriver.returnResult(picker)

        newPost.findViewById<RecyclerView>(R.id.rv_images).also { CommonDriver.layout(it) }.getChildAt(0).performClick()
        val player: Activity = AppDriver.follow(newPost)
        val view = player.findViewById<PlayerView>(R.id.player_view)
        assertEquals(listOf("视频", "删除"), CommonDriver.texts(view).take(2))
        CommonDriver.tapText(view, "删除")
        // The first tap on 删除 opens a confirm dialog, and tapping its own 删除 carries out the
        // delete.
        CommonDriver.tapInDialog("删除")
        assertEquals("视频删除成功", AppDriver.lastToast())
        assertFalse(clip.exists())
        assertTrue(player.isFinishing)
    }

    /** Puts a file on the stand-in's file host, as an upload by another user would. */
    private fun putFile(key: String, bytes: ByteArray, type: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("key", key)
            .addFormDataPart("file", key, bytes.toRequestBody(type.toMediaType()))
            .build()
        // The multipart form goes to the server's root url, and the response is closed without
        // being checked.
        OkHttpClient().newCall(Request.Builder().url(server.url).post(body).build()).execute().close()
    }
}
