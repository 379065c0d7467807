/*
 * Checks that a start from the launcher reaches HomeActivity with a four-page pager, and that
 * tapping each bottom tab selects the matching page.
 */
package com.cybeto.caihonglvxing

import androidx.viewpager.widget.ViewPager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    /** J-SYS-APP-START, J-SYS-LAUNCH, J-SYS-HOME-NAV */
    @Test
    fun launcherGoesThroughPrivacyAgreementToHomeAndItsFourTabs() {
        val home = AppDriver.launchHome()
        val pager = home.findViewById<ViewPager>(R.id.vp_home_pager)
        assertEquals(4, pager.adapter!!.count)
        // Starting from the last tab means each tap moves away from the page that was shown
        // before.
        for (tab in 3 downTo 0) {
            AppDriver.tab(home, tab)
            assertEquals(tab, pager.currentItem)
        }
    }
}
