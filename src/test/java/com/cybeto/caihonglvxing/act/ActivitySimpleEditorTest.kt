/*
 * Tests the quick-publish form (AddOrEditActSimpleActivity) under Robolectric against a server
 * held by the test. Each test logs in through loggedInHome and opens the form from the 快速发布 entry.
 * It then acts through AppDriver and ActDriver and checks toasts, view texts, ActCacheManager
 * drafts and the server's activities collection. The @Before step puts one photo, cover, in the
 * gallery, and the cover picker takes that photo. JUnit builds a new instance for each test, so
 * every test gets its own server, which stop() shuts down afterwards.
 */
package com.cybeto.caihonglvxing.act

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.act.ActDriver.text
import com.cybeto.caihonglvxing.manager.ActCacheManager
import com.cybeto.caihonglvxing.post.PhoneMedia
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.act.ActivityPreviewActivity
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActSimpleActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The simple one-page form (快速发布): create, its checks, participants, preview, draft. */
@RunWith(RobolectricTestRunner::class)
class ActivitySimpleEditorTest {

    /**
     * Initialised once per test instance, so no activity or file from one test is visible in
     * another.
     */
    private val server = StandIn.start()

    @Before
    fun gallery() {
        // Runs before every test so that the cover picker in the form has a photo to take.
        PhoneMedia.install()
        PhoneMedia.photo("cover")
    }

    @After
    fun stop() = server.shutdown()

    private fun loggedInHome(): HomeActivity {
        val home = AppDriver.launchHome()
        // The login phone number is fixed, so the 我发布的 check in the create test expects only the
        // activity made there.
        AppDriver.loginBySms(home, server, "13900000009")
        return home
    }

    /**
     * J-ACT-CREATE-SIMPLE: the form uploads the cover and creates the activity, which then shows in
     * the activity list and in 我发布的; no draft of it is left. J-ACT-EDIT-PARTICIPANTS,
     * J-ACT-EDIT-TIME-PLACE: the title typed before the participant popup and the text typed before
     * the time picker are stored.
     */
    @Test
    fun simpleFormCreatesAnActivityShownInTheListAndMyPublished() {
        val home = loggedInHome()
        val editor = ActDriver.openCreate(home, "快速发布")
        assertEquals(AddOrEditActSimpleActivity::class.java, editor.javaClass)
        ActDriver.fillSimpleForm(editor, "龙泉山赏花")
        AppDriver.click(editor, R.id.btn_submit)
        // Settles before the toast and stored record are read, because submitting first uploads
        // the cover and then creates the activity.
        StandIn.settle(40)
        assertEquals("提交成功", AppDriver.lastToast())
        assertTrue(editor.isFinishing)
        val stored = server.collection("activities").single { it.get("title").asString == "龙泉山赏花" }
        val cover = stored.get("cover_url").asString
        // The cover must be a URL into the server's file storage, and the next line reads the
        // uploaded bytes back under the key that follows filesUrl.
        assertTrue(cover, cover.startsWith(server.filesUrl))
        assertTrue(server.file(cover.removePrefix(server.filesUrl))!!.isNotEmpty())
        // participant_count is compared as the string "8", while min_participant_count is read as
        // the number 3; both come from the counts fillSimpleForm enters.
        assertEquals("8", stored.get("participant_count").asString)
        assertEquals(3, stored.get("min_participant_count").asInt)
        assertEquals("2030-06-01 08:30", stored.get("gathering_time").asString)
        assertEquals("春熙路地铁站", stored.get("gathering_place_address").asString)
        assertEquals("一起去龙泉山看桃花", stored.getAsJsonArray("details")[0].asJsonObject.get("content").asString)
        assertEquals(1, stored.getAsJsonArray("tags")[0].asInt)
        AppDriver.back()
        // hasDraft(null) is the same query the draft tests use after leaving an unsubmitted form,
        // so a submitted form must not leave a draft behind.
        assertFalse("the submitted form came back as a draft", ActCacheManager.hasDraft(null))
        // The pull to refresh reloads the list from the server, so the new title must come from
        // the stored activity.
        assertTrue(ActDriver.column(ActDriver.pullToRefresh(ActDriver.openActivityList(home)), R.id.tv_title).contains("龙泉山赏花"))
        AppDriver.tab(home, 3)
        AppDriver.click(home, R.id.ll_home_mine_published)
        val mine: Activity = AppDriver.follow(home)
        assertEquals(listOf("龙泉山赏花"), ActDriver.column(mine.findViewById(R.id.rv_my_post_activity_list), R.id.tv_title))
    }

    /** The form checks its fields in order before sending anything: the first one missing is named. */
    @Test
    fun incompleteFormIsRefusedFieldByField() {
        val editor = ActDriver.openCreate(loggedInHome(), "快速发布")
        // Each submit names only the first missing field, in this order: tags, cover, title,
        // content. Filling one field moves the toast on to the next.
        AppDriver.click(editor, R.id.btn_submit)
        assertEquals("请选择活动标签", AppDriver.lastToast())
        AppDriver.click(editor, R.id.ll_tags)
        ActDriver.chooseTags(AppDriver.follow(editor), "徒步")
        AppDriver.click(editor, R.id.btn_submit)
        assertEquals("请上传活动封面", AppDriver.lastToast())
        AppDriver.click(editor, R.id.iv_cover)
        PhoneMedia.pick(editor, 1)
        AppDriver.click(editor, R.id.btn_submit)
        assertEquals("请填写活动标题", AppDriver.lastToast())
        AppDriver.type(editor, R.id.et_title, "龙泉山赏花")
        AppDriver.click(editor, R.id.btn_submit)
        assertEquals("请填写活动内容", AppDriver.lastToast())
        // None of the refused submits may have reached the server.
        assertTrue(server.collection("activities").none { it.get("title").asString == "龙泉山赏花" })
    }

    /** J-ACT-EDIT-PARTICIPANTS: the popup refuses a minimum under 2 and a maximum under the minimum. */
    @Test
    fun participantPopupChecksTheCounts() {
        val editor = ActDriver.openCreate(loggedInHome(), "快速发布")
        assertEquals("待设置", text(editor, R.id.tv_participant_content))
        // A minimum of 1 is below 2, so the popup stays open and has to be cancelled before the
        // next try.
        ActDriver.setParticipants(editor, "1", "8")
        assertEquals("最少参团人数不能少于2人", AppDriver.lastToast())
        ActDriver.tap(ActDriver.inDialog(R.id.btn_cancel))
        // A maximum of 4 below a minimum of 5 is refused with its own toast.
        ActDriver.setParticipants(editor, "5", "4")
        assertEquals("最多参团人数不能少于最少人数", AppDriver.lastToast())
        ActDriver.tap(ActDriver.inDialog(R.id.btn_cancel))
        ActDriver.setParticipants(editor, "3", "8")
        // Valid counts close the popup, and the summary reads min~max人, for example 3 and 8 give
        // 3~8人.
        assertEquals(null, ActDriver.dialog())
        assertEquals("3~8人", text(editor, R.id.tv_participant_content))
    }

    /** J-ACT-PREVIEW: the preview shows the unsaved activity read-only; nothing is sent. */
    @Test
    fun previewShowsTheUnsavedActivity() {
        val editor = ActDriver.openCreate(loggedInHome(), "快速发布")
        ActDriver.fillSimpleForm(editor, "龙泉山赏花")
        AppDriver.click(editor, R.id.btn_preview)
        val preview: ActivityPreviewActivity = AppDriver.follow(editor)
        val texts = ActDriver.listTexts(preview.findViewById<RecyclerView>(R.id.rv_activity_preview))
        // The full text list is the failure message, so a missing item can be seen among what the
        // preview did show.
        assertTrue(texts.toString(), texts.containsAll(listOf("龙泉山赏花", "一起去龙泉山看桃花", "徒步", "2030-06-01 08:30")))
        assertTrue(server.collection("activities").none { it.get("title").asString == "龙泉山赏花" })
    }

    /** J-ACT-DRAFT: leaving the form keeps a draft; reopening offers it back and restores it. */
    @Test
    fun draftSurvivesLeavingAndReopeningTheForm() {
        val home = loggedInHome()
        val editor = ActDriver.openCreate(home, "快速发布")
        AppDriver.click(editor, R.id.ll_tags)
        ActDriver.chooseTags(AppDriver.follow(editor), "露营")
        AppDriver.type(editor, R.id.et_title, "草稿里的露营")
        // Leaving without submitting is what stores the draft; the tags and title set above are
        // what must come back.
        AppDriver.back()
        assertTrue(ActCacheManager.hasDraft(null))
        val again = ActDriver.openCreate(home, "快速发布")
        // Reopening the form offers the draft in a dialog before anything else can be done.
        assertTrue(ActDriver.texts(ActDriver.dialog()!!.window!!.decorView).contains("检测到未提交的活动草稿，是否恢复？"))
        ActDriver.tapInDialog("恢复")
        assertEquals("已恢复草稿", AppDriver.lastToast())
        assertEquals("草稿里的露营", text(again, R.id.et_title))
        assertEquals("露营", text(again, R.id.tv_tags_value))
    }

    /** Discarding the offered draft deletes it and leaves the form empty. */
    @Test
    fun discardedDraftIsGone() {
        val home = loggedInHome()
        val editor = ActDriver.openCreate(home, "快速发布")
        AppDriver.type(editor, R.id.et_title, "不要了")
        AppDriver.back()
        val again = ActDriver.openCreate(home, "快速发布")
        // Discarding empties the title field and removes the draft, so hasDraft reports false
        // afterwards.
        ActDriver.tapInDialog("丢弃")
        assertEquals("", text(again, R.id.et_title))
        assertFalse(ActCacheManager.hasDraft(null))
    }
}
