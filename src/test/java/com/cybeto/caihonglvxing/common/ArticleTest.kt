/*
 * Checks that the notice line on the nearby tab opens an article screen listing the article title
 * and each block's title and content in order, and that the title bar's share action reports
 * failure by toast and leaves no dialog showing. The article is seeded on the server first, and
 * location permissions are granted before the home screen is launched.
 */
package com.cybeto.caihonglvxing.common

import android.Manifest
import android.app.Activity
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.widget.UserNoticeView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ArticleTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    /**
     * J-COM-ARTICLE: the notice line on the nearby page opens the article (title, typed blocks);
     * sharing it to WeChat fails here (no share service) and says so.
     */
    @Test
    fun noticeOpensTheArticleAndSharingReportsTheOutcome() {
        // One block has type "3" and only a title, the other type "0" with title and content; the
        // expected list below shows the article title, then each block's texts in seed order.
        server.seed("""{"articles":[{"id":2,"title":"冬季出行提示","nickname":"旅行小助手","cover_url":"",
            "detail":[{"type":"3","title":"注意保暖"},{"type":"0","title":"装备","content":"带好羽绒服和手套。"}]}]}""")
        CommonDriver.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val home = AppDriver.launchHome()
        AppDriver.tab(home, 1)
        // single fails unless the window holds exactly one UserNoticeView.
        val notices = CommonDriver.views(home.window.decorView).filterIsInstance<UserNoticeView>().single()
        assertEquals("冬季出行提示", CommonDriver.texts(notices).first())
        notices.performClick()
        val article: Activity = AppDriver.follow(home)
        assertEquals("SystemArticleActivity", article.javaClass.simpleName)
        // texts keeps only shown, non-blank TextViews in tree order, which is the order compared
        // below.
        val shown = CommonDriver.texts(article.findViewById(R.id.ll_content))
        assertEquals(listOf("冬季出行提示", "注意保暖", "装备", "带好羽绒服和手套。"), shown)

        // The title bar's right item opens the share dialog in which the WeChat item is then
        // tapped.
        CommonDriver.titleRight(article)
        CommonDriver.tapInDialog(R.id.ll_share_dialog_wechat)
        assertEquals("分享失败", AppDriver.lastToast())
        assertTrue(CommonDriver.dialog() == null)
    }
}
