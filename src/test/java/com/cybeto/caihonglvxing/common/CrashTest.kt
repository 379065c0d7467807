/*
 * Checks what happens when the app crashes. A thread throws with nothing to catch it, and the test
 * confirms the process was marked killed. It then follows the home screen to the screen that
 * opened and checks that it is RestartActivity, that it toasts the crash hint, that it finishes
 * and that it starts SplashActivity.
 */
package com.cybeto.caihonglvxing.common

import android.app.Activity
import android.os.Process
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CrashTest {

    /**
     * Each test gets its own instance of this class, so each test has its own server, and stop()
     * shuts that server down afterwards.
     */
    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /** J-SYS-CRASH: an uncaught exception ends the process and opens the restart screen, which says so and starts the app again. */
    @Test
    fun crashOpensTheRestartScreenWhichStartsTheAppAgain() {
        val home = AppDriver.launchHome()
        val worker = Thread { throw IllegalStateException("boom") }
        worker.start()
        // join() returns only once the thread has ended, and the uncaught exception has already
        // been handled by then, so the kill check that follows is not racing the crash.
        worker.join()
        assertTrue(ShadowProcess.wasKilled(Process.myPid()))
        val restart: Activity = AppDriver.follow(home)
        assertEquals("RestartActivity", restart.javaClass.simpleName)
        assertEquals(restart.getString(R.string.common_crash_hint), ShadowToast.getTextOfLatestToast())
        assertTrue(restart.isFinishing)
        assertEquals("SplashActivity", shadowOf(restart).nextStartedActivity.component!!.className.substringAfterLast('.'))
    }
}
