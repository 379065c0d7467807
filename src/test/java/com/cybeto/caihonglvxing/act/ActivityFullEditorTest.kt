/*
 * Drives the sectioned activity editor. A logged-in user opens 详细发布, edits each section on its own
 * screen, saves it and hands the result back, and the test then checks the editor's texts. The
 * helpers editor, save and addTextDetail set up that round trip; a section screen affects the
 * editor only after save has both clicked save and returned its result. The gallery is filled
 * before every test so picker steps have a photo to choose, and each test gets its own server
 * through the field below. The full-create test also checks what the server stored, including
 * uploaded file URLs.
 */
package com.cybeto.caihonglvxing.act

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.appcompat.widget.SwitchCompat
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.act.ActDriver.editSection
import com.cybeto.caihonglvxing.act.ActDriver.editorTexts
import com.cybeto.caihonglvxing.post.PhoneMedia
import com.cybeto.caihonglvxing.ui.activity.act.ActivityAIPlanActivity
import com.cybeto.caihonglvxing.ui.activity.act.AddOrEditActActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The full sectioned editor (详细发布) and its section screens. */
@RunWith(RobolectricTestRunner::class)
class ActivityFullEditorTest {

    /**
     * JUnit makes a new instance for each test, so each test runs against a fresh server.
     */
    private val server = StandIn.start()

    /**
     * Runs before each test. It installs the gallery and adds a photo named cover, so later picks
     * have something to find.
     */
    @Before
    fun gallery() {
        PhoneMedia.install()
        PhoneMedia.photo("cover")
    }

    @After
    fun stop() = server.shutdown()

    /**
     * The editor is opened from a logged-in home, so the user logs in first. The class assertion
     * makes sure the 详细发布 entry leads to the full editor and not to another form.
     */
    private fun editor(): Activity {
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, "13900000009")
        return ActDriver.openCreate(home, "详细发布").also { assertEquals(AddOrEditActActivity::class.java, it.javaClass) }
    }

    /**
     * Both steps are needed. The tests read the editor only after returnResult has carried the
     * section's result back to it.
     */
    private fun save(screen: Activity) {
        AppDriver.click(screen, R.id.btn_save)
        ActDriver.returnResult(screen)
    }

    /**
     * Adds an empty text block and types into the last row, which is the block just added. The
     * details screen is returned unsaved so callers can add picture or video blocks before calling
     * save.
     */
    private fun addTextDetail(editor: Activity, text: String): Activity {
        val details = editSection(editor, "图文详情")
        AppDriver.click(details, R.id.btn_add_text)
        ActDriver.type(ActDriver.rows(details.findViewById(R.id.rv_details)).last(), R.id.et_content, text)
        return details
    }

    /**
     * J-ACT-CREATE-FULL: every required section filled through its screen, the editor uploads cover
     * and pictures and creates the activity.
     */
    @Test
    fun fullEditorCreatesAnActivity() {
        val editor = editor()
        // Submitting with nothing filled in is refused with the tag message first, before any
        // other section is checked.
        ActDriver.tap(ActDriver.editorButton(editor, R.id.btn_submit))
        assertEquals("请选择活动标签", AppDriver.lastToast())
        ActDriver.chooseTags(editSection(editor, "标签"), "露营")
        val basic = editSection(editor, "基本信息")
        AppDriver.type(basic, R.id.et_title, "兴隆湖骑行")
        AppDriver.type(basic, R.id.et_intro, "骑车绕湖一圈")
        AppDriver.type(basic, R.id.et_participant_count, "12")
        AppDriver.type(basic, R.id.et_min_participant_count, "4")
        AppDriver.click(basic, R.id.ll_add_cover)
        PhoneMedia.pick(basic, 1)
        save(basic)
        val time = editSection(editor, "集合时间/地点")
        AppDriver.click(time, R.id.ll_select_time)
        // The month is passed as 4 and the time is stored as 2030-04-20 09:00, so the month here
        // is not zero-based.
        ActDriver.pickTime(2030, 4, 20, 9, 0)
        AppDriver.click(time, R.id.ll_select_location)
        ActDriver.pickPlace(time, "兴隆湖", "四川省", "成都市", "天府新区")
        save(time)
        val details = addTextDetail(editor, "环湖二十公里")
        AppDriver.click(details, R.id.btn_add_image)
        PhoneMedia.pick(details, 1)
        save(details)
        val schedules = editSection(editor, "行程安排")
        AppDriver.click(schedules, R.id.btn_add_day)
        ActDriver.type(ActDriver.rows(schedules.findViewById(R.id.rv_schedules))[0], R.id.et_schedule_content, "湖边集合出发")
        save(schedules)
        // The second submit runs only after tags, basics, time/place, details and schedule are all
        // filled in.
        ActDriver.tap(ActDriver.editorButton(editor, R.id.btn_submit))
        // Lets the cover and picture uploads and the create request complete before the toast and
        // the server are checked.
        StandIn.settle(40)
        assertEquals("发布成功", AppDriver.lastToast())
        assertTrue(editor.isFinishing)
        val stored = server.collection("activities").single { it.get("title").asString == "兴隆湖骑行" }
        // The cover is stored as a URL on the server's file host, which shows the picked photo was
        // uploaded and not sent as a local path.
        assertTrue(stored.get("cover_url").asString.startsWith(server.filesUrl))
        // Detail blocks keep the order they were added in: the text at index 0, the picture at
        // index 1.
        val detailArr = stored.getAsJsonArray("details").map { it.asJsonObject }
        assertEquals("环湖二十公里", detailArr[0].get("content").asString)
        assertTrue(detailArr[1].get("image").asString.startsWith(server.filesUrl))
        assertEquals("湖边集合出发", stored.getAsJsonArray("schedules")[0].asJsonObject.get("content").asString)
        assertEquals("2030-04-20 09:00", stored.get("gathering_time").asString)
        assertEquals("兴隆湖", stored.get("gathering_place_address").asString)
        // The tag chosen by name, 露营, is stored as its id, 2.
        assertEquals(2, stored.getAsJsonArray("tags")[0].asInt)
        assertEquals(4, stored.get("min_participant_count").asInt)
    }

    /** J-ACT-TAGS: nothing chosen is refused, a fourth tag is refused, the chosen ones show in the editor. */
    @Test
    fun tagScreenChoosesUpToThreeTags() {
        val editor = editor()
        val tags = editSection(editor, "标签")
        val list = tags.findViewById<RecyclerView>(R.id.rv_tags)
        // Tags are grouped under two headers, read here from the header rows.
        assertEquals(listOf("户外", "城市"), ActDriver.column(list, R.id.tv_header_title))
        AppDriver.click(tags, R.id.btn_submit)
        assertEquals("请至少选择一个标签", AppDriver.lastToast())
        // Taps four tags in turn. The fourth is refused with the toast, so only the first three
        // stay chosen.
        listOf("徒步", "露营", "聚餐", "桌游").forEach { ActDriver.tap(ActDriver.row(list, R.id.tv_tag_name, it)) }
        assertEquals("最多选择3个", AppDriver.lastToast())
        AppDriver.click(tags, R.id.btn_submit)
        ActDriver.returnResult(tags)
        assertTrue(editorTexts(editor).containsAll(listOf("徒步", "露营", "聚餐")))
        assertFalse(editorTexts(editor).contains("桌游"))
    }

    /** J-ACT-EDIT-BASIC: the basics screen needs title, count, intro and cover; the editor then shows them. */
    @Test
    fun basicInfoScreenChecksAndReturnsTheBasics() {
        val editor = editor()
        val basic = editSection(editor, "基本信息")
        // The checks run in a fixed order: title, participant count, intro, cover. Each save
        // reports only the first missing field, which is why count is typed before intro.
        AppDriver.click(basic, R.id.btn_save)
        assertEquals("请输入活动标题", AppDriver.lastToast())
        AppDriver.type(basic, R.id.et_title, "兴隆湖骑行")
        AppDriver.click(basic, R.id.btn_save)
        assertEquals("请输入参团人数", AppDriver.lastToast())
        AppDriver.type(basic, R.id.et_participant_count, "12")
        AppDriver.click(basic, R.id.btn_save)
        assertEquals("请输入活动简介", AppDriver.lastToast())
        AppDriver.type(basic, R.id.et_intro, "骑车绕湖一圈")
        AppDriver.click(basic, R.id.btn_save)
        assertEquals("请上传活动封面", AppDriver.lastToast())
        AppDriver.click(basic, R.id.ll_add_cover)
        PhoneMedia.pick(basic, 1)
        // The cover preview appears as soon as a photo is picked, before save.
        assertTrue(ActDriver.shown(basic, R.id.iv_cover))
        save(basic)
        // The editor formats the count as 预估人数：12人 and puts the intro after its padded label.
        assertTrue(editorTexts(editor).containsAll(listOf("兴隆湖骑行", "预估人数：12人", "介       绍：骑车绕湖一圈")))
    }

    /** J-ACT-EDIT-EXPENSE: a fee switched on needs an amount; the editor then shows fee and extra cost. */
    @Test
    fun expenseScreenSetsTheFees() {
        val editor = editor()
        // With no fee set, both fee lines read 无.
        assertTrue(editorTexts(editor).containsAll(listOf("团费：无", "额外花费：无")))
        val expense = editSection(editor, "费用")
        // Switching the fee on reveals the amount fields, and saving then requires an amount.
        expense.findViewById<SwitchCompat>(R.id.switch_has_expense).performClick()
        assertTrue(ActDriver.shown(expense, R.id.ll_expense_content))
        AppDriver.click(expense, R.id.btn_save)
        assertEquals("请输入费用金额", AppDriver.lastToast())
        AppDriver.type(expense, R.id.et_expense, "80")
        AppDriver.type(expense, R.id.et_expense_desc, "含午餐")
        // The extra-cost switch has its own description. With it on, the editor shows 有额外花费 along
        // with that text.
        expense.findViewById<SwitchCompat>(R.id.switch_has_extra_expense).performClick()
        AppDriver.type(expense, R.id.et_extra_expense_desc, "自行车租金自理")
        save(expense)
        val texts = editorTexts(editor)
        assertTrue(texts.toString(), texts.containsAll(listOf("团费：80元/人", "含午餐", "有额外花费", "自行车租金自理")))
    }

    /** J-ACT-EDIT-TIME-PLACE: time, place and address are each required; the editor then shows them. */
    @Test
    fun timeAndPlaceScreenChecksAndReturnsThem() {
        val editor = editor()
        val time = editSection(editor, "集合时间/地点")
        AppDriver.click(time, R.id.btn_save)
        assertEquals("请选择集合时间", AppDriver.lastToast())
        AppDriver.click(time, R.id.ll_select_time)
        ActDriver.pickTime(2030, 4, 20, 9, 0)
        // The picked time is shown on this screen in the form yyyy-MM-dd HH:mm.
        assertEquals("2030-04-20 09:00", ActDriver.text(time, R.id.tv_time))
        AppDriver.click(time, R.id.btn_save)
        assertEquals("请选择集合地点", AppDriver.lastToast())
        // This test opens the place picker from ll_select_map, while the full-create test uses
        // ll_select_location. Both clicks are followed by the same pickPlace.
        AppDriver.click(time, R.id.ll_select_map)
        ActDriver.pickPlace(time, "兴隆湖", "四川省", "成都市", "天府新区")
        // This screen joins the region parts with spaces. The editor later joins them and the
        // address without spaces.
        assertEquals("四川省 成都市 天府新区", ActDriver.text(time, R.id.tv_location))
        assertEquals("已标记位置", ActDriver.text(time, R.id.tv_coordinates))
        // An address made only of a space is refused like an empty one.
        AppDriver.type(time, R.id.et_address, " ")
        AppDriver.click(time, R.id.btn_save)
        assertEquals("请输入详细地址", AppDriver.lastToast())
        AppDriver.type(time, R.id.et_address, "兴隆湖东门")
        save(time)
        assertTrue(editorTexts(editor).containsAll(listOf("2030-04-20 09:00", "四川省成都市天府新区兴隆湖东门")))
    }

    /** J-ACT-EDIT-DETAIL: text, picture and video blocks are added; the editor then shows them. */
    @Test
    fun detailScreenAddsTextPictureAndVideo() {
        // A video is added to the gallery before the editor opens, so the video pick has something
        // to find.
        PhoneMedia.video("ride")
        val editor = editor()
        val details = addTextDetail(editor, "环湖二十公里")
        AppDriver.click(details, R.id.btn_add_image)
        PhoneMedia.pick(details, 1)
        AppDriver.click(details, R.id.btn_add_video)
        PhoneMedia.pick(details, 1)
        // One row for each block added: text, picture, video.
        assertEquals(3, ActDriver.rows(details.findViewById(R.id.rv_details)).size)
        save(details)
        val content = ActDriver.rows(editor.findViewById(R.id.rv_content))
        assertTrue(editorTexts(editor).contains("环湖二十公里"))
        // The editor's content list renders each block type with its own view: one picture row
        // carrying iv_detail_image and one video row carrying iv_video_cover.
        assertEquals(1, content.count { it.findViewById<View>(R.id.iv_detail_image) != null })
        assertEquals(1, content.count { it.findViewById<View>(R.id.iv_video_cover) != null })
    }

    /** J-ACT-EDIT-SCHEDULE: days are added and removed (renumbered), empty days dropped on save. */
    @Test
    fun scheduleScreenEditsTheDays() {
        val editor = editor()
        val schedules = editSection(editor, "行程安排")
        repeat(3) { AppDriver.click(schedules, R.id.btn_add_day) }
        val list = schedules.findViewById<RecyclerView>(R.id.rv_schedules)
        // Deletes the second of three days. The remaining days are renumbered, so the titles read
        // 第1天, 第2天 with no gap.
        ActDriver.tap(ActDriver.rows(list)[1].findViewById(R.id.iv_delete))
        assertEquals(listOf("第1天", "第2天"), ActDriver.column(list, R.id.tv_schedule_title))
        ActDriver.type(ActDriver.rows(list)[0], R.id.et_schedule_content, "湖边集合出发")
        // Only day 1 has content. The empty day 2 is dropped on save, so the editor never shows
        // 第2天.
        save(schedules)
        val texts = editorTexts(editor)
        assertTrue(texts.toString(), texts.containsAll(listOf("第1天", "湖边集合出发")))
        assertFalse(texts.contains("第2天"))
    }

    /** J-ACT-EDIT-TEXT: the optional text sections (requirements, tips ...) are written on their screen. */
    @Test
    fun textScreenWritesAnOptionalSection() {
        val editor = editor()
        val text = editSection(editor, "参团要求【选填】")
        // Text typed with a newline becomes two items, each shown in the editor after a bullet.
        AppDriver.type(text, R.id.et_content, "会骑自行车\n自备头盔")
        save(text)
        assertTrue(editorTexts(editor).containsAll(listOf("• 会骑自行车", "• 自备头盔")))
        // Each optional section has its own screen, opened by its title, and both screens use the
        // et_content field.
        val tips = editSection(editor, "活动提示【选填】")
        AppDriver.type(tips, R.id.et_content, "注意防晒")
        save(tips)
        assertTrue(editorTexts(editor).contains("注意防晒"))
    }

    /**
     * J-ACT-AI-PLAN: the AI screen needs a prompt; the plan streamed back (the stand-in's plan is the
     * prompt itself) shows in the preview, and applying it fills the full editor.
     */
    @Test
    fun aiPlanIsPreviewedAndFillsTheEditor() {
        val editor = editor()
        ActDriver.tap(ActDriver.editorButton(editor, R.id.btn_ai_try))
        val ai: ActivityAIPlanActivity = AppDriver.follow(editor)
        AppDriver.click(ai, R.id.btn_ai_generate)
        assertEquals("请输入您的提示词", AppDriver.lastToast())
        val prompt = "周末成都周边两天一夜露营"
        // The prompt is set directly on the field rather than typed through AppDriver.
        ai.findViewById<EditText>(R.id.et_ai_prompt).setText(prompt)
        AppDriver.click(ai, R.id.btn_ai_generate)
        // Lets the streamed plan arrive before the result text is read.
        StandIn.settle(40)
        assertTrue(ActDriver.text(ai, R.id.tv_ai_result).contains(prompt))
        // After generation the AI screen starts the preview by itself, and follow picks up that
        // started screen.
        val preview: Activity = AppDriver.follow(ai)
        val rows = preview.findViewById<RecyclerView>(R.id.rv_ai_plan_preview)
        assertTrue(ActDriver.listTexts(rows).containsAll(listOf(prompt, "第1天")))
        // Uses the first row that has an apply button, since not every preview row carries one.
        ActDriver.tap(ActDriver.rows(rows).firstNotNullOf { it.findViewById<View>(R.id.btn_ai_plan_apply) })
        // The inner call returns the preview's result to the AI screen and yields that screen. The
        // outer call then returns its result to the editor, which then shows the plan.
        ActDriver.returnResult(ActDriver.returnResult(preview))
        assertTrue(editorTexts(editor).containsAll(listOf(prompt, "第1天")))
    }
}
