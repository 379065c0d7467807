/*
 * Checks QiniuUploadManager.uploadFile against the test server. A file written to the activity's
 * cache is uploaded under the "chat" prefix, and its returned URL must sit under the server's
 * files URL and keep the file's extension. Fetching that URL must give back the same bytes. A path
 * with no file behind it must fail through the failure listener.
 */
package com.cybeto.caihonglvxing.system

import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.QiniuUploadManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UploadTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-SYS-UPLOAD: a file goes up with the token from common/token and is served back at the returned URL. */
    @Test
    fun uploadedFileIsServedBackAtTheReturnedUrl() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000051")
        val file = File(home.cacheDir, "route.gpx").apply { writeText("<gpx>青城山后山</gpx>") }
        // Filled by the listeners; the assertions after settle read whichever one was called.
        var url: String? = null
        var error: Throwable? = null
        QiniuUploadManager.uploadFile(home, file, "chat", successListener = { url = it }, failureListener = { error = it })
        // Lets the upload finish before the listeners' results are checked.
        StandIn.settle()
        assertEquals(null, error)
        assertTrue(url!!, url!!.startsWith(server.filesUrl + "chat/") && url!!.endsWith(".gpx"))
        assertArrayEquals(file.readBytes(), SystemDriver.fetch(url!!))

        // No settle follows, so the missing-file error is expected to reach the failure listener
        // during the call itself.
        QiniuUploadManager.uploadFile(home, File(home.cacheDir, "gone.gpx"), "chat", successListener = { url = it }, failureListener = { error = it })
        assertEquals("文件不存在", error?.message)
    }
}
