package com.cybeto.caihonglvxing.chat

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.provider.OpenableColumns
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
 * The phone's files as the chat's pickers read them: pictures and videos in the media store (for
 * ImageSelectActivity / VideoSelectActivity), and documents the system file picker hands back.
 */
object ChatMedia {

    private val images = ArrayList<String>()
    private val videos = ArrayList<String>()
    private val dir: File by lazy { Files.createTempDirectory("chat-media").toFile() }

    /** Files saved into the media store (display name → bytes). */
    val saved = LinkedHashMap<String, File>()

    /**
     * The media store's provider: the DATA column of the files added, newest first; an insert (an
     * app saving a file) is written to a file of its own, kept under its display name.
     */
    class MediaStoreProvider : ContentProvider() {
        private val inserted = ArrayList<String>()
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
            val rows = if (uri.pathSegments.contains("video")) videos else images
            return MatrixCursor(arrayOf(MediaStore.MediaColumns.DATA)).apply { rows.reversed().forEach { addRow(arrayOf(it)) } }
        }
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            inserted += values?.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) ?: "file"
            return uri.buildUpon().appendPath(inserted.size.toString()).build()
        }
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
            val name = inserted[uri.lastPathSegment!!.toInt() - 1]
            val file = File(dir, "saved-$name").also { saved[name] = it }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
        }
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    }

    /** A documents provider as the system file picker answers through: name, type and bytes of a file. */
    class DocumentsProvider : ContentProvider() {
        override fun onCreate() = true
        private fun file(uri: Uri) = File(dir, uri.lastPathSegment!!)
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)).apply { addRow(arrayOf(file(uri).name, file(uri).length())) }
        override fun getType(uri: Uri): String = if (uri.lastPathSegment!!.endsWith(".pdf")) "application/pdf" else "application/octet-stream"
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    }

    const val DOCUMENTS = "com.android.externalstorage.documents"

    /** Registers the media store and the documents provider and grants the gallery permissions (the user allows them). */
    fun install() {
        images.clear()
        videos.clear()
        saved.clear()
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        Robolectric.setupContentProvider(DocumentsProvider::class.java, DOCUMENTS)
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO)
    }

    /** A photo of [width] x [height] in the gallery (a real PNG file). */
    fun photo(name: String, width: Int = 640, height: Int = 480): String {
        val file = File(dir, "$name.png")
        ImageIO.write(BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file)
        images += file.path
        return file.path
    }

    /** A video in the gallery, whose first frame the media framework gives. */
    fun video(name: String): String {
        val file = File(dir, "$name.mp4").apply { writeBytes(ByteArray(4096) { it.toByte() }) }
        videos += file.path
        val source = DataSource.toDataSource(file.path)
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1280")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "720")
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "15000")
        ShadowMediaMetadataRetriever.addFrame(source, 0, Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888))
        return file.path
    }

    /** A document the file picker offers: its content uri. */
    fun document(name: String, bytes: ByteArray): Uri {
        File(dir, name).writeBytes(bytes)
        return Uri.parse("content://$DOCUMENTS/document/$name")
    }

    /**
     * In the picker that [caller] opened: taps the first [count] tiles (confirming a multiple choice with
     * the title bar's 确定), hands the result back to [caller] and returns to it.
     */
    fun pick(caller: Activity, count: Int = 1) {
        val picker: Activity = AppDriver.follow(caller)
        val grid = picker.findViewById<RecyclerView>(R.id.rv_media_select)
        for (i in 0 until count) {
            ChatDriver.rows(grid)[i].performClick()
            StandIn.settle(2)
        }
        if (!picker.isFinishing) ChatDriver.titleRight(picker)
        val result = shadowOf(picker)
        shadowOf(caller).receiveResult(picker.intent, result.resultCode, result.resultIntent)
        AppDriver.back()
        StandIn.settle()
    }
}
