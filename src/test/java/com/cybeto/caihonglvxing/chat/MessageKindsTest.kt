/*
 * Robolectric tests that drive user 1's private chat with user 2 through each kind of message. For
 * sends, they check two things: the record the server stores, read through last(), and the newest
 * bubble, read through lastRow(). For receives, ChatDriver.peerSends seeds user 2's messages
 * before chatWithPeer opens the chat, so the messages are already in the list. Sends are started
 * in several ways: from a "more" panel entry plus a ChatMedia pick, from the recorder buttons, or
 * by feeding an activity result back with receiveResult or ChatDriver.returnResult. Each test
 * starts a new server, and stop() also clears the shared POI list and the location property that
 * sendALocation sets.
 */
package com.cybeto.caihonglvxing.chat

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiSearch
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.chat.ChatDriver.ME
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER
import com.cybeto.caihonglvxing.chat.ChatDriver.PEER_NAME
import com.cybeto.caihonglvxing.chat.ChatDriver.text
import com.cybeto.caihonglvxing.manager.VoiceRecorder
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.activity.common.CameraXCaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.concurrent.TimeUnit

/** Every kind of message: sent by user 1 (stored by the stand-in) and shown when user 2 sends it. */
@RunWith(RobolectricTestRunner::class)
class MessageKindsTest {

    /**
     * A new server for each test instance; it is shut down in stop(), so no stored messages or
     * files carry from one test to the next.
     */
    private val server = StandIn.start()

    /**
     * ChatMedia.install() runs before each test, so photo(), video(), pick() and document() work
     * in every test.
     */
    @Before
    fun media() = ChatMedia.install()

    @After
    fun stop() {
        server.shutdown()
        // PoiSearch.places and the amap.location property are process-wide, so they are cleared
        // here; otherwise the place seeded by sendALocation would show in later tests.
        PoiSearch.places.clear()
        System.clearProperty("amap.location")
    }

    /**
     * The newest stored message. After chatWithPeer the store already holds one message, so in
     * these tests a send is found here, and a store of size 1 means nothing new was sent.
     */
    private fun last() = ChatDriver.stored(server).last()

    /**
     * The bottom bubble of the open chat, which is where a message just sent is shown.
     */
    private fun lastRow(chat: Activity): View = ChatDriver.bubbles(chat).last()

    /** J-CHAT-SEND-IMAGE: 照片 → pick → uploaded and sent as an image of its size; the bubble shows it. */
    @Test
    fun sendPhotoFromTheAlbum() {
        // An 800×600 photo, so the width and height asserted below can be traced back to this
        // call.
        ChatMedia.photo("lake", 800, 600)
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "照片")
        ChatMedia.pick(chat)
        val sent = last()
        assertEquals(2, sent.get("type").asInt)
        assertEquals(ME, sent.get("from_user_id").asInt)
        assertTrue(sent.get("image_url").asString.startsWith(server.filesUrl))
        // The stored URL minus filesUrl is the path the server keeps the upload under; a non-null
        // file shows the bytes were really uploaded.
        assertNotNull(server.file(sent.get("image_url").asString.removePrefix(server.filesUrl)))
        assertEquals(800, sent.get("width").asInt)
        assertEquals(600, sent.get("height").asInt)
        assertNotNull(lastRow(chat).findViewById<ImageView>(R.id.iv_chat_image))
        // Status 1 on the newest item; a send the server refuses is left at status 2, as
        // ChatMessagingTest checks.
        assertEquals(1, chat.adapter!!.getData().last().status)
    }

    /**
     * J-CHAT-CAMERA: 拍照 opens the capture screen; this machine has no camera, so it reports that and
     * closes; a capture handed back (as the screen gives it after a shot) is sent as an image.
     */
    @Test
    fun cameraCaptureIsSent() {
        // The camera permission is granted first, so that 拍照 goes straight to the capture screen.
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.CAMERA)
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "拍照")
        val capture: Activity = AppDriver.follow(chat)
        assertTrue(capture is CameraXCaptureActivity)
        // With no camera, the capture screen finishes on its own; returnResult then hands its
        // result back to the chat, which shows the camera_init_failed toast.
        assertTrue(capture.isFinishing)
        ChatDriver.returnResult(capture)
        assertEquals(chat.getString(R.string.camera_init_failed), AppDriver.lastToast())
        // The store still holds only the one message that chatWithPeer left, so the failed capture
        // sent nothing.
        assertEquals(1, ChatDriver.stored(server).size)

        ChatDriver.tapText(chat.findViewById<ViewGroup>(R.id.fl_chat_panel), "拍照") // the panel is still open
        // The second tap starts a new capture intent. Feeding that same intent back with
        // RESULT_OK, a 320×240 file and INTENT_KEY_OUT_IS_VIDEO false acts like a finished shot.
        val intent = shadowOf(chat).nextStartedActivity
        val shot = File(ChatMedia.photo("shot", 320, 240))
        shadowOf(chat).receiveResult(intent, Activity.RESULT_OK, Intent()
            .putExtra(CameraXCaptureActivity.INTENT_KEY_OUT_FILE, shot)
            .putExtra(CameraXCaptureActivity.INTENT_KEY_OUT_IS_VIDEO, false))
        StandIn.settle()
        // The handed-back shot goes out as type 2, the same type as an album photo, and keeps the
        // width of the file it was built from.
        assertEquals(2, last().get("type").asInt)
        assertEquals(320, last().get("width").asInt)
    }

    /** J-CHAT-SEND-VIDEO: 录像 → pick a video → cover and video uploaded, sent as a video with its cover. */
    @Test
    fun sendVideoFromTheGallery() {
        ChatMedia.video("trip")
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "录像")
        ChatMedia.pick(chat)
        StandIn.settle()
        val sent = last()
        // Type 3 needs two uploads: the clip's video_url and a cover under image_url, both served
        // from filesUrl.
        assertEquals(3, sent.get("type").asInt)
        assertTrue(sent.get("video_url").asString.startsWith(server.filesUrl))
        assertTrue(sent.get("image_url").asString.startsWith(server.filesUrl))
        assertNotNull(lastRow(chat).findViewById<ImageView>(R.id.iv_chat_video))
    }

    /** J-CHAT-SEND-VOICE: voice panel → record → stop → send: the recording is uploaded and sent with its length. */
    @Test
    fun recordAndSendAVoiceMessage() {
        // The microphone permission lets the first btn_record click start the recorder instead of
        // asking for permission.
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val (_, chat) = ChatDriver.chatWithPeer(server)
        AppDriver.click(chat, R.id.iv_chat_voice)
        AppDriver.click(chat, R.id.btn_record)
        // the microphone's bytes, written to the recorder's output file (the shadow recorder writes none)
        val recorder = ChatActivity::class.java.getDeclaredField("voiceRecorder\$delegate").apply { isAccessible = true }.get(chat) as Lazy<*>
        (recorder.value as VoiceRecorder).getAudioFile()!!.writeBytes(ByteArray(2048) { it.toByte() })
        Thread.sleep(2100) // the recorder times by the wall clock
        ShadowLooper.idleMainLooper(2100, TimeUnit.MILLISECONDS)
        // With 2100 ms gone by on both the wall clock and the main looper, this second click stops
        // the recording at just over two seconds, so audio_seconds is expected to be at least 2.
        AppDriver.click(chat, R.id.btn_record)
        AppDriver.click(chat, R.id.btn_send_audio)
        StandIn.settle()
        val sent = last()
        assertEquals(4, sent.get("type").asInt)
        assertTrue(sent.get("audio_seconds").asInt >= 2)
        assertTrue(sent.get("audio_url").asString.startsWith(server.filesUrl))
        // 2048 is the number of bytes written into the recorder's file above, so a file of that
        // size shows the recording itself was uploaded.
        assertEquals(2048, server.file(sent.get("audio_url").asString.removePrefix(server.filesUrl))!!.size)
    }

    /** J-CHAT-PLAY-VOICE: tapping a received voice bubble plays it; the speaker animates while it plays. */
    @Test
    fun tapAVoiceMessageToPlayIt() {
        // Uploads 1024 bytes to the server and gets back the URL that the voice message will point
        // at.
        val url = ChatDriver.upload(server, "chat/voice.m4a", ByteArray(1024), "audio/mp4")
        // Registers that URL with Robolectric's media player as a 3000 ms clip with no preparation
        // delay, which matches audio_seconds 3 in the message.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(3000, 0))
        // The json argument is a list of extra fields with no braces; the raw string's fourth
        // quote is the opening quote of "type".
        ChatDriver.peerSends(server, "[语音]", json = """"type":4,"audio_url":"$url","audio_seconds":3""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "听听")
        val row = ChatDriver.bubbles(chat).first { it.findViewById<View>(R.id.view_audio_bg) != null }
        // The label is the seconds followed by a double quote, so 3 seconds shows as 3".
        assertEquals("3\"", text(row, R.id.tv_audio_duration))
        row.findViewById<View>(R.id.view_audio_bg).performClick()
        StandIn.settle(4)
        // The voice bubble is looked up again, not reused, because the list may have bound new row
        // views while playback started.
        val playing = ChatDriver.bubbles(chat).first { it.findViewById<View>(R.id.view_audio_bg) != null }
        assertTrue(playing.findViewById<ImageView>(R.id.iv_audio_play).drawable is AnimationDrawable)
    }

    /** J-CHAT-SEND-FIRE: 阅后即焚 → pick → sent as a burn-after-reading photo. */
    @Test
    fun sendABurnAfterReadingPhoto() {
        ChatMedia.photo("secret")
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "阅后即焚")
        ChatMedia.pick(chat)
        val sent = last()
        // Type 5 is the burn-after-reading photo; it is uploaded like a normal photo, but its
        // bubble shows 点击查看 instead of the picture.
        assertEquals(5, sent.get("type").asInt)
        assertTrue(sent.get("image_url").asString.startsWith(server.filesUrl))
        assertEquals("点击查看", text(lastRow(chat), R.id.tv_fire_status))
    }

    /**
     * J-CHAT-VIEW-FIRE: the receiver holds the cover to see the photo for 5 s; then it is marked
     * destroyed, the screen closes, the bubble says viewed and no longer opens.
     */
    @Test
    fun viewABurnAfterReadingPhotoOnce() {
        val url = ChatDriver.upload(server, "chat/secret.png", ByteArray(10), "image/png")
        // The returned record is kept so that its id can later find the same message in the
        // server's messages collection.
        val fire = ChatDriver.peerSends(server, "[闪照]", json = """"type":5,"image_url":"$url","width":10,"height":10""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "看图")
        val row = ChatDriver.bubbles(chat).first { it.findViewById<View>(R.id.tv_fire_status) != null }
        row.findViewById<View>(R.id.view_fire_container).performClick()
        val viewer: Activity = AppDriver.follow(chat)
        val cover = viewer.findViewById<View>(R.id.view_fire_cover)
        // Only ACTION_DOWN is sent, with no ACTION_UP, so the cover counts as held for the rest of
        // the test.
        cover.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        // After 600 ms the countdown is already visible; the next 5300 ms bring the total to 5900
        // ms, past the 5-second view.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS)
        assertEquals(View.VISIBLE, viewer.findViewById<View>(R.id.tv_fire_countdown).visibility)
        ShadowLooper.idleMainLooper(5300, TimeUnit.MILLISECONDS)
        StandIn.settle()
        assertTrue(viewer.isFinishing)
        // The server marks this exact message destroyed, which is what lets the bubble switch to
        // 已查看.
        assertTrue(server.collection("messages").single { it.get("id").asInt == fire.get("id").asInt }.get("destroyed").asBoolean)
        AppDriver.back()
        val viewed = ChatDriver.bubbles(chat).first { it.findViewById<View>(R.id.tv_fire_status) != null }
        assertEquals("已查看", text(viewed, R.id.tv_fire_status))
        viewed.findViewById<View>(R.id.view_fire_container).performClick()
        // A second tap on a viewed photo starts no activity, so the viewer cannot be opened again.
        assertNull(shadowOf(chat).nextStartedActivity)
    }

    /** J-CHAT-SEND-LOCATION: 位置 → the map picker at my fix → choose a place → send: a location with a map picture. */
    @Test
    fun sendALocation() {
        // The property holds latitude, longitude and address separated by commas; the picker opens
        // at this fix.
        System.setProperty("amap.location", "30.6600,104.0600,成都市青羊区")
        // 宽窄巷子 sits at 30.6610, 104.0610, which are the coordinates the search for 宽窄 should
        // return.
        PoiSearch.places += PoiItem("p1", LatLonPoint(30.6610, 104.0610), "宽窄巷子", "金河路口", "四川省", "成都市", "青羊区")
        shadowOf(AppDriver.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "位置")
        val picker: Activity = AppDriver.follow(chat)
        StandIn.settle()
        ChatDriver.titleRight(picker)
        // Pressing send before any place is chosen is refused with a toast, and the picker stays
        // open.
        assertEquals("请先选择位置", AppDriver.lastToast())
        AppDriver.type(picker, R.id.et_search, "宽窄")
        StandIn.settle()
        ChatDriver.rows(picker.findViewById(R.id.rv_locations)).first { text(it, R.id.tv_location_name) == "宽窄巷子" }.performClick()
        StandIn.settle()
        ChatDriver.titleRight(picker)
        StandIn.settle()
        // returnResult carries the picker's chosen place back to the chat, which then builds and
        // sends the message.
        ChatDriver.returnResult(picker)
        val sent = last()
        assertEquals(6, sent.get("type").asInt)
        assertEquals("宽窄巷子", sent.get("location_name").asString)
        // Compared with a 0.0001 tolerance, so 30.661 read back as a double still matches the
        // 30.6610 that was seeded.
        assertEquals(30.661, sent.get("latitude").asDouble, 0.0001)
        assertTrue(sent.get("image_url").asString.startsWith(server.filesUrl))
        assertEquals("宽窄巷子", text(lastRow(chat), R.id.tv_location_name))
    }

    /** J-CHAT-VIEW-LOCATION: a received location opens the map; 导航 hands the route to a map app or the browser. */
    @Test
    fun viewALocationAndNavigate() {
        // A type 6 message with a name, an address and coordinates, as the map and navigation need
        // them.
        ChatDriver.peerSends(server, "[位置]", json = """"type":6,"location_name":"宽窄巷子","location_address":"金河路口","latitude":30.661,"longitude":104.061""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "来这")
        val row = ChatDriver.bubbles(chat).first { text(it, R.id.tv_location_name) == "宽窄巷子" }
        row.performClick()
        val map: Activity = AppDriver.follow(chat)
        assertEquals("LocationMapActivity", map.javaClass.simpleName)
        AppDriver.click(map, R.id.btn_navigation)
        val nav = shadowOf(map).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, nav.action)
        // The navigation intent's data string holds the longitude 104.061, so the route is built
        // from the message's own coordinates.
        assertTrue(nav.dataString!!.contains("104.061"))
    }

    /** J-CHAT-SEND-FILE: 文件 → the system picker answers with a document → uploaded and sent with its name and size. */
    @Test
    fun sendAFile() {
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "文件")
        val pick = shadowOf(chat).nextStartedActivity
        // Sending a file starts the system document picker through ACTION_OPEN_DOCUMENT, and
        // receiveResult answers it with a ChatMedia document URI.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.action)
        val bytes = "成都三日游行程".toByteArray()
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, Intent().setData(ChatMedia.document("行程.pdf", bytes)))
        StandIn.settle()
        val sent = last()
        assertEquals(10, sent.get("type").asInt)
        assertTrue(sent.get("extra_info").asString.contains("行程.pdf"))
        // ByteArray equality compares references, so the bytes are turned into lists to compare
        // their contents.
        assertEquals(bytes.toList(), server.file(sent.get("file_url").asString.removePrefix(server.filesUrl))!!.toList())
        assertEquals("行程.pdf", text(lastRow(chat), R.id.tv_file_name))
    }

    /** J-CHAT-VIEW-FILE: a received file opens its detail screen; 下载 fetches it and saves it to Downloads. */
    @Test
    fun openAndDownloadAReceivedFile() {
        val bytes = "路线图".toByteArray()
        val url = ChatDriver.upload(server, "chat/route.txt", bytes, "text/plain")
        // extra_info is itself a JSON string; its size field comes from bytes.size, so the detail
        // screen shows the real length.
        ChatDriver.peerSends(server, "route.txt", json = """"type":10,"file_url":"$url","extra_info":"{\"file_name\":\"route.txt\",\"size\":${bytes.size},\"mime_type\":\"text/plain\"}"""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "给你")
        ChatDriver.bubbles(chat).first { text(it, R.id.tv_file_name) == "route.txt" }.findViewById<View>(R.id.card_file).performClick()
        val detail: Activity = AppDriver.follow(chat)
        assertEquals("route.txt", text(detail, R.id.tv_file_name))
        AppDriver.click(detail, R.id.btn_download)
        StandIn.settle()
        assertEquals("文件已保存到下载", AppDriver.lastToast())
        // ChatMedia.saved maps a file name to what was written to Downloads; the saved bytes must
        // equal the uploaded ones.
        assertEquals(bytes.toList(), ChatMedia.saved["route.txt"]!!.readBytes().toList())
    }

    /** J-CHAT-SEND-ACTIVITY: 活动 → pick one of my activities → sent as an activity card; the card opens the activity. */
    @Test
    fun shareOneOfMyActivities() {
        // Activity 9 is owned by user 1, so the activity picker lists it among my activities.
        server.seed("""{"activities":[{"id":9,"user_id":1,"title":"周末露营","cover_url":"","status":1,"activity_status":1}]}""")
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "活动")
        val picker: Activity = AppDriver.follow(chat)
        ChatDriver.tapText(picker.findViewById<RecyclerView>(R.id.rv_activities), "周末露营")
        ChatDriver.titleRight(picker)
        ChatDriver.returnResult(picker)
        val sent = last()
        assertEquals(7, sent.get("type").asInt)
        // The card's extra_info holds the id as the string "9", not as a number.
        assertTrue(sent.get("extra_info").asString.contains("\"id\":\"9\""))
        lastRow(chat).findViewById<View>(R.id.card_activity).performClick()
        assertEquals("ActivityDetailActivity", AppDriver.follow<Activity>(chat).javaClass.simpleName)
    }

    /** J-CHAT-SHARE-TO-CONV: a profile's 分享 offers my conversations; tapping one sends the user card there. */
    @Test
    fun shareAProfileIntoAConversation() {
        // One message from user 2 first, so that a conversation with them exists to appear among
        // the share targets.
        ChatDriver.peerSends(server, "你好")
        val home = ChatDriver.home(server)
        val profile = ChatDriver.peerProfile(home)
        AppDriver.click(profile, R.id.btn_more)
        ChatDriver.tapInDialog("分享")
        val dialog = ChatDriver.dialog()!!
        val targets = dialog.findViewById<RecyclerView>(R.id.rv_share_dialog_conversation)
        ChatDriver.rows(targets).first { text(it, R.id.tv_share_conversation_name) == PEER_NAME }.performClick()
        StandIn.settle()
        assertEquals("已分享", AppDriver.lastToast())
        val sent = last()
        assertEquals(8, sent.get("type").asInt)
        // The user card goes to user 2, the partner of the conversation that was tapped.
        assertEquals(PEER, sent.get("to_user_id").asInt)
        assertTrue(sent.get("extra_info").asString.contains(PEER_NAME))
    }

    /** What user 2 sends shows in user 1's chat in the bubble of its kind. */
    @Test
    fun everyKindFromThePeerShowsInItsBubble() {
        // These five messages are sent in order and chatWithPeer's 以上 comes after them, so rows 0
        // to 4 are image, video, activity, user card and post.
        ChatDriver.peerSends(server, "[图片]", json = """"type":2,"image_url":"https://cdn.example/a.png","width":100,"height":80""")
        ChatDriver.peerSends(server, "[视频]", json = """"type":3,"video_url":"https://cdn.example/a.mp4","image_url":"https://cdn.example/a.png"""")
        ChatDriver.peerSends(server, "[活动]", json = """"type":7,"extra_info":"{\"id\":\"1\",\"title\":\"周六青城山徒步\"}"""")
        ChatDriver.peerSends(server, "[名片]", json = """"type":8,"extra_info":"{\"id\":\"1\",\"username\":\"旅行小助手\"}"""")
        ChatDriver.peerSends(server, "[动态]", json = """"type":9,"extra_info":"{\"id\":\"1\",\"username\":\"山野旅人\",\"content\":\"青城山后山的秋天\"}"""")
        val (_, chat) = ChatDriver.chatWithPeer(server, "以上")
        val rows = ChatDriver.bubbles(chat)
        assertNotNull(rows[0].findViewById<View>(R.id.iv_chat_image))
        assertNotNull(rows[1].findViewById<View>(R.id.iv_chat_video))
        assertEquals("周六青城山徒步", text(rows[2], R.id.tv_activity_title))
        assertEquals("旅行小助手", text(rows[3], R.id.tv_user_name))
        assertEquals("青城山后山的秋天", text(rows[4], R.id.tv_post_content))
    }

    /** An unreadable picture is refused with a toast; nothing is sent. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun unreadablePictureIsNotSent() {
        // Native graphics make the photo really get decoded, so overwriting it with 16 bytes that
        // are not an image makes loading it fail.
        val broken = ChatMedia.photo("broken")
        File(broken).writeBytes(ByteArray(16))
        val (_, chat) = ChatDriver.chatWithPeer(server)
        ChatDriver.more(chat, "照片")
        ChatMedia.pick(chat)
        assertEquals("无法加载选中的图片", AppDriver.lastToast())
        // Only the opening message is stored, and the adapter holds no type 2 item, so the broken
        // picture neither reached the server nor got a bubble.
        assertEquals(1, ChatDriver.stored(server).size)
        assertTrue(chat.adapter!!.getData().none { it.type == 2 })
    }
}
