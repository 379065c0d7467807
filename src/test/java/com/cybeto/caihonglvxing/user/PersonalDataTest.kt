package com.cybeto.caihonglvxing.user

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.ViewGroup
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.data.ProvinceCityData
import com.hjq.custom.widget.layout.SettingBar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class PersonalDataTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun me() = server.collection("users").single { it.get("id").asInt == 1 }

    private fun row(activity: Activity, id: Int) = activity.findViewById<SettingBar>(id).endText.toString()

    /** Mine tab → header → personal data. */
    private fun personalData(): Activity {
        val home = UserDriver.loggedInHome(server)
        return UserDriver.fromMine(home, R.id.ll_home_mine_header)
    }

    /** Opens the editor of [row] on the personal data screen. */
    private fun edit(personal: Activity, row: Int): Activity {
        AppDriver.click(personal, row)
        return AppDriver.follow(personal)
    }

    /** Saves in the editor: "保存成功", the editor closes, the personal data screen shows the new value. */
    private fun save(editor: Activity): Activity {
        AppDriver.click(editor, R.id.btn_save)
        assertEquals("保存成功", AppDriver.lastToast())
        assertTrue(editor.isFinishing)
        return AppDriver.back()
    }

    /** J-USER-PROFILE: every row shows my data, the album its count. */
    @Test
    fun personalDataShowsEveryRow() {
        server.seed("""{"album":[{"user_id":1,"image_url":"a.jpg","sort_order":1},{"user_id":1,"image_url":"b.jpg","sort_order":2}]}""")
        val personal = personalData()
        assertEquals("PersonalDataActivity", personal.javaClass.simpleName)
        assertEquals("旅行小助手", row(personal, R.id.sb_person_data_username))
        assertEquals("1995-05-20", row(personal, R.id.sb_person_data_birthday))
        assertEquals("170cm / 60kg", row(personal, R.id.sb_person_data_height_weight))
        assertEquals("云南省 昆明市", row(personal, R.id.sb_person_data_address))
        assertEquals("2张", row(personal, R.id.sb_person_data_album))
        assertEquals("官方账号", row(personal, R.id.sb_person_data_intro))
        assertEquals("0.5", row(personal, R.id.sb_person_data_role))
        assertEquals("单身", row(personal, R.id.sb_person_data_relation_status))
        assertEquals("找驴友", row(personal, R.id.sb_person_data_intention))
    }

    /** J-USER-AVATAR: a gallery picture, cropped square, goes up to storage and becomes my avatar. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun avatarIsPickedCroppedUploadedAndSaved() {
        UserDriver.galleryWithOnePicture(400, 300)
        val personal = personalData()
        AppDriver.click(personal, R.id.fl_person_data_avatar)
        UserDriver.pickFirstPicture(personal)
        // the crop screen crops and hands the result back
        val crop: Activity = AppDriver.follow(personal)
        UserDriver.returnResult(crop, personal)
        StandIn.settle(40)
        assertEquals("头像保存成功", AppDriver.lastToast())
        val avatar = me().get("avatar").asString
        val bytes = server.file("common/" + avatar.substringAfterLast("/common/"))!!
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, options)
        assertEquals("image/jpeg", options.outMimeType)
        assertEquals(300, options.outWidth)
        assertEquals(300, options.outHeight)
    }

    /** J-USER-NICKNAME: an empty name is refused; a new one is saved and shown. */
    @Test
    fun nicknameIsCheckedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_username)
        AppDriver.type(editor, R.id.et_username, "  ")
        AppDriver.click(editor, R.id.btn_save)
        assertEquals("昵称不能为空", AppDriver.lastToast())
        assertEquals(false, editor.isFinishing)
        AppDriver.type(editor, R.id.et_username, "云端旅人")
        val back = save(editor)
        assertEquals("云端旅人", me().get("username").asString)
        assertEquals("云端旅人", row(back, R.id.sb_person_data_username))
    }

    /** J-USER-BIRTHDAY: the wheels pick a date, saved as yyyy-MM-dd. */
    @Test
    fun birthdayIsPickedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_birthday)
        val startYear = java.util.Calendar.getInstance().get(java.util.Calendar.YEAR) - 100
        UserDriver.pick(editor, R.id.rv_date_year, 1990 - startYear)
        UserDriver.pick(editor, R.id.rv_date_month, 2)
        UserDriver.pick(editor, R.id.rv_date_day, 6)
        val back = save(editor)
        assertEquals("1990-03-07", me().get("birthday").asString)
        assertEquals("1990-03-07", row(back, R.id.sb_person_data_birthday))
    }

    /** J-USER-HEIGHT-WEIGHT: the wheels start at my values; new ones are saved. */
    @Test
    fun heightAndWeightArePickedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_height_weight)
        UserDriver.pick(editor, R.id.rv_height, 175 - 155)
        UserDriver.pick(editor, R.id.rv_weight, 65 - 50)
        val back = save(editor)
        assertEquals(175, me().get("height").asInt)
        assertEquals(65, me().get("weight").asInt)
        assertEquals("175cm / 65kg", row(back, R.id.sb_person_data_height_weight))
    }

    /** J-USER-HEIGHT-WEIGHT: a height below the wheel's range stays as it is when only the weight is changed. */
    @Test
    fun heightOutsideTheWheelIsKeptWhenOnlyTheWeightChanges() {
        server.patch("users", 1, """{"height": 150}""")
        val editor = edit(personalData(), R.id.sb_person_data_height_weight)
        UserDriver.pick(editor, R.id.rv_weight, 65 - 50)
        save(editor)
        assertEquals(150, me().get("height").asInt)
        assertEquals(65, me().get("weight").asInt)
    }

    /** J-USER-HABITAT: picking a province fills its cities; province and city are saved. */
    @Test
    fun habitatIsPickedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_address)
        val sichuan = ProvinceCityData.provinces.indexOfFirst { it.name == "四川省" }
        UserDriver.pick(editor, R.id.rv_province, sichuan)
        val city = ProvinceCityData.provinces[sichuan].cities[0]
        val back = save(editor)
        assertEquals("四川省", me().get("habitat_province").asString)
        assertEquals(city, me().get("habitat_city").asString)
        assertEquals("四川省 $city", row(back, R.id.sb_person_data_address))
    }

    /** J-USER-INTRO: unchanged text closes without a request; the new introduction is saved. */
    @Test
    fun introIsSaved() {
        val personal = personalData()
        var editor = edit(personal, R.id.sb_person_data_intro)
        AppDriver.click(editor, R.id.btn_save)
        assertTrue(editor.isFinishing)
        AppDriver.back()
        editor = edit(personal, R.id.sb_person_data_intro)
        AppDriver.type(editor, R.id.et_intro, "喜欢徒步和露营")
        val back = save(editor)
        assertEquals("喜欢徒步和露营", me().get("intro").asString)
        assertEquals("喜欢徒步和露营", row(back, R.id.sb_person_data_intro))
    }

    /** J-USER-ROLE: the picked role is saved by its index. */
    @Test
    fun roleIsPickedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_role)
        UserDriver.pick(editor, R.id.rv_role, 5)
        val back = save(editor)
        assertEquals(5, me().get("role").asInt)
        assertEquals("1", row(back, R.id.sb_person_data_role))
    }

    /** J-USER-RELATION-STATUS: the picked status is saved by its index. */
    @Test
    fun relationStatusIsPickedAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_relation_status)
        UserDriver.pick(editor, R.id.rv_relation_status, 2)
        val back = save(editor)
        assertEquals(2, me().get("relation_status").asInt)
        assertEquals("恋爱中", row(back, R.id.sb_person_data_relation_status))
    }

    /** J-USER-INTENTION: at most three intentions; the chosen ones are saved. */
    @Test
    fun intentionsAreLimitedToThreeAndSaved() {
        val personal = personalData()
        val editor = edit(personal, R.id.sb_person_data_intention)
        // 找驴友 is chosen already
        for (name in listOf("找对象", "找饭搭子")) UserDriver.tapText(editor, name)
        UserDriver.scrollTo(editor.findViewById<ViewGroup>(R.id.ll_intention_container).getChildAt(5)) // the last button
        UserDriver.tapText(editor, "找健身搭子")
        assertEquals("最多只能选择3个", AppDriver.lastToast())
        val back = save(editor)
        assertEquals(listOf(1, 3, 4), me().getAsJsonArray("intention").map { it.asInt })
        assertEquals("找对象，找饭搭子，找驴友", row(back, R.id.sb_person_data_intention))
    }
}
