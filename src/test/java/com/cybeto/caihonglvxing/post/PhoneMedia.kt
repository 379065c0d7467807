package com.cybeto.caihonglvxing.post

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import javax.imageio.ImageIO

/**
 * The phone's gallery as the pickers (ImageSelectActivity, VideoSelectActivity) read it: picture and
 * video files put into the media store, and the frames and facts the media framework gives of a video.
 */
object PhoneMedia {

    private val images = ArrayList<String>()
    private val videos = ArrayList<String>()
    private val dir: File by lazy { Files.createTempDirectory("gallery").toFile() }

    /** The media store's provider: the DATA column of the files added, newest first. */
    class Provider : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val rows = if (uri.pathSegments.contains("video")) videos else images
            return MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { rows.reversed().forEach { addRow(arrayOf(it)) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    /** Registers the media store and grants the gallery permissions (the user allows them). */
    fun install() {
        images.clear()
        videos.clear()
        Robolectric.setupContentProvider(Provider::class.java, MediaStore.AUTHORITY)
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** A photo of [width] x [height] in the gallery (a real PNG file). */
    fun photo(name: String, width: Int = 640, height: Int = 480): String {
        val file = File(dir, "$name.png")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        images += file.path
        return file.path
    }

    /** A video in the gallery; with [frame] the media framework reads its size, length and first frame. */
    fun video(name: String, frame: Boolean = true): String {
        val file = File(dir, "$name.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        videos += file.path
        if (frame) {
            val source = DataSource.toDataSource(AppDriver.app, Uri.fromFile(file))
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")
            ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        }
        return file.path
    }

    /**
     * In the picker that [caller] opened: taps the first [count] tiles (confirming a multiple choice with
     * the title bar's 确定), hands the result back to [caller] and returns to it.
     */
    fun pick(caller: Activity, count: Int) {
        val picker: Activity = AppDriver.follow(caller)
        val grid = PostDriver.view<RecyclerView>(picker, R.id.rv_media_select)
        for (i in 0 until count) {
            PostDriver.rows(grid)[i].performClick()
            StandIn.settle(2)
        }
        if (!picker.isFinishing) PostDriver.right(picker)
        val result = shadowOf(picker)
        shadowOf(caller).receiveResult(picker.intent, result.resultCode, result.resultIntent)
        AppDriver.back()
    }
}
