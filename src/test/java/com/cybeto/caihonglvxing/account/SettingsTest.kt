/*
 * Tests the settings screen and the pages it leads to: the account rows, cache clearing, launcher
 * icons, push sounds and the About page. Most tests log in by SMS with their own number, open
 * settings through AccountSteps and read row values with endText. Results are checked on screen,
 * in the package manager and in the server's collections.
 */
package com.cybeto.caihonglvxing.account

import android.app.Activity
import android.content.ComponentName
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.manager.UserCacheManager
import com.cybeto.caihonglvxing.ui.activity.PushSoundActivity
import com.hjq.custom.widget.layout.SettingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The settings screen and the pages it opens (password lock aside), and the About page. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * Reads the right-hand text of a SettingBar row as a plain string.
     */
    private fun endText(activity: Activity, id: Int) = activity.findViewById<SettingBar>(id).endText.toString()

    /** J-SET-OPEN: the settings show the masked phone, the check status, the version and the cache size. */
    @Test
    fun settingsShowTheAccountStatus() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000061")
        val settings = AccountSteps.openSettings(home)
        // The phone is shown as its first three and last four digits with four stars between:
        // 13900000061 becomes 139****0061.
        assertEquals("139****0061", endText(settings, R.id.sb_setting_phone))
        // The phone row is shown but cannot be tapped.
        assertFalse(settings.findViewById<SettingBar>(R.id.sb_setting_phone).isEnabled)
        assertEquals(settings.getString(R.string.auth_status_unverified), endText(settings, R.id.sb_setting_auth))
        assertEquals("1.0", endText(settings, R.id.sb_setting_version))
        // Only the unit suffix is checked, because the size depends on what is cached.
        assertTrue(endText(settings, R.id.sb_setting_clear_cache).endsWith("B"))
    }

    /** J-SET-CLEAR-CACHE: cached files are deleted and the size shown drops to nothing. */
    @Test
    fun clearCacheDeletesTheCachedFiles() {
        // A 4096-byte file is written into the cache before launch, so the size shown is not zero.
        val cached = File(AppDriver.app.cacheDir, "image_cache/cover.jpg").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(4096)) }
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000064")
        val settings = AccountSteps.openSettings(home)
        assertFalse(endText(settings, R.id.sb_setting_clear_cache).startsWith("0"))
        AppDriver.click(settings, R.id.sb_setting_clear_cache)
        assertEquals("清除成功", AppDriver.lastToast())
        assertFalse(cached.exists())
        // After clearing, the row shows exactly 0B.
        assertEquals("0B", endText(settings, R.id.sb_setting_clear_cache))
    }

    /** J-SET-ICON: picking an icon switches the launcher entry to its alias and asks for a restart. */
    @Test
    fun pickedIconBecomesTheLauncherEntry() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000065")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_change_logo)
        val logos: Activity = AppDriver.follow(settings)
        val grid = logos.findViewById<RecyclerView>(R.id.rv_logo_list)
        // The icon grid has 28 entries.
        assertEquals(28, grid.adapter!!.itemCount)
        // The fourth cell maps to the alias Logo3, as the checks below confirm.
        grid.getChildAt(3).performClick()
        StandIn.settle()
        assertTrue(AccountSteps.dialogTexts().contains("需要重新启动应用后生效"))
        val pm = logos.packageManager
        // Picking an icon enables the chosen alias and disables DefaultLauncher, so the launch
        // intent now resolves to Logo3.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
            pm.getComponentEnabledSetting(ComponentName(logos, "com.cybeto.caihonglvxing.Logo3")))
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            pm.getComponentEnabledSetting(ComponentName(logos, "com.cybeto.caihonglvxing.DefaultLauncher")))
        assertEquals("com.cybeto.caihonglvxing.Logo3", pm.getLaunchIntentForPackage(logos.packageName)!!.component!!.className)
        AccountSteps.tapInDialog(R.id.btn_restart)
        // Tapping restart closes the dialog.
        assertEquals(null, AccountSteps.dialog())
    }

    /** J-SET-PUSH-SOUND: a tapped sound plays and is saved to the account when the screen is left. */
    @Test
    fun chosenSoundIsSavedWhenLeavingTheScreen() {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000062")
        val id = UserCacheManager.getUserId().toInt()
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_push_sound)
        val sounds: Activity = AppDriver.follow(settings)
        val list = sounds.findViewById<RecyclerView>(R.id.rv_push_sounds)
        assertEquals(listOf("默认提示音", "叮咚"), (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.tv_push_sound_name).text.toString()
        })
        // Gives every media source an 800 ms duration and no preparation delay, so the sound can
        // start playing within the settle below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(800, 0) }
        list.getChildAt(1).performClick()
        StandIn.settle(2)
        // Reads the private field mediaPlayer by reflection. Renaming that field breaks this test.
        val player = PushSoundActivity::class.java.getDeclaredField("mediaPlayer").apply { isAccessible = true }.get(sounds) as MediaPlayer
        assertTrue(player.isPlaying)
        // The second row, 叮咚, has id 2. It is cached locally as soon as it is tapped, but the
        // server is only updated when the screen is left.
        assertEquals(2, UserCacheManager.getUserPushSoundId())
        AccountSteps.toBackground(sounds)
        assertEquals("已保存", AppDriver.lastToast())
        // The server now holds push_sound_id 2 for this user.
        assertEquals(2, server.collection("users").single { it.get("id").asInt == id }.get("push_sound_id").asInt)
    }

    /** A sound whose file the app does not ship is reported and not played. */
    @Test
    fun soundWithoutAFileIsReported() {
        // Adds a third sound, id 3, whose file waves.mp3 the app does not ship. It appears as the
        // third row, index 2.
        server.seed("""{"push_sounds": [{"id": 3, "name": "海浪", "resource_name": "waves.mp3"}]}""")
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000063")
        val settings = AccountSteps.openSettings(home)
        AppDriver.click(settings, R.id.sb_setting_push_sound)
        val sounds: Activity = AppDriver.follow(settings)
        sounds.findViewById<RecyclerView>(R.id.rv_push_sounds).getChildAt(2).performClick()
        StandIn.settle()
        assertEquals("找不到音频文件", AppDriver.lastToast())
    }

    /** J-SET-ABOUT: the About row of the Mine tab opens the About page. */
    @Test
    fun aboutPageShowsTheCopyright() {
        // No login is needed to open the About page from the Mine tab.
        val home = AppDriver.launchHome()
        val about: Activity = AccountSteps.openMineMenu(home, R.id.ll_about)
        assertEquals("AboutActivity", about.javaClass.simpleName)
        assertEquals("Copyright © 旅行", about.findViewById<TextView>(R.id.tv_about_copyright).text.toString())
    }
}
