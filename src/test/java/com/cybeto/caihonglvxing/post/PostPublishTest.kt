package com.cybeto.caihonglvxing.post

import android.app.Activity
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.post.AddPostActivity
import com.cybeto.caihonglvxing.ui.activity.post.MyPostActivity
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PostPublishTest {

    private val server = StandIn.start()

    @Before
    fun gallery() = PhoneMedia.install()

    @After
    fun stop() = server.shutdown()

    private lateinit var home: HomeActivity

    /** Seed user 1 logged in; the publish button of the 动态 tab opens the publish screen. */
    private fun openPublish(): AddPostActivity {
        home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, PostDriver.USER_1)
        PostDriver.feed(home)
        AppDriver.click(home, R.id.iv_home_post_publish)
        return AppDriver.follow(home)
    }

    /** Taps the add tile of the media grid and picks the kind (图片 / 视频) in the dialog. */
    private fun addMedia(screen: AddPostActivity, kind: String) {
        PostDriver.rows(PostDriver.view(screen, R.id.rv_images)).last().performClick()
        PostDriver.pickItem(kind)
    }

    /** Waits for the publish to end (the screen closes or a toast tells why not). */
    private fun published(screen: AddPostActivity) = PostDriver.waitFor("the publish") { screen.isFinishing }

    private fun newPost() = server.collection("posts").single { it.get("id").asInt != 1 }

    /**
     * J-POST-PUBLISH-IMAGES: text and two gallery pictures (the newest, first in the gallery, gives the
     * post's size), uploaded and sent: the post is in the stand-in, first in the feed, and in My posts.
     */
    @Test
    fun postWithPicturesAppearsInTheFeedAndInMyPosts() {
        PhoneMedia.photo("hill")
        PhoneMedia.photo("lake", 800, 600)
        val screen = openPublish()
        AppDriver.type(screen, R.id.et_content, "大理三日")
        addMedia(screen, "图片")
        PhoneMedia.pick(screen, 2)
        assertEquals(3, PostDriver.view<RecyclerView>(screen, R.id.rv_images).adapter!!.itemCount)
        PostDriver.right(screen)
        published(screen)
        assertEquals("发布成功", AppDriver.lastToast())
        val post = newPost()
        assertEquals("大理三日", post.get("content").asString)
        assertEquals(1, post.get("user_id").asInt)
        assertEquals(1, post.get("type").asInt)
        val urls = post.getAsJsonArray("image_url_arr").map { it.asString }
        assertEquals(2, urls.size)
        urls.forEach { assertNotNull(it, PostDriver.uploaded(server, it)) }
        assertEquals(800, post.get("image_width").asInt)
        assertEquals(600, post.get("image_height").asInt)
        AppDriver.back()
        val feed = PostDriver.feed(home)
        assertEquals(listOf("大理三日", "青城山后山的秋天"), PostDriver.cards(feed))
        AppDriver.tab(home, 3)
        PostDriver.rows(PostDriver.view(home, R.id.rv_home_mine_list)).firstNotNullOf { it.findViewById<View>(R.id.ll_my_post) }
            .performClick()
        val mine = AppDriver.follow<MyPostActivity>(home)
        PostDriver.waitFor("My posts") {
            PostDriver.rows(PostDriver.view(mine, R.id.rv_my_post_list)).any { PostDriver.text(it, R.id.tv_dynamic_content) == "大理三日" }
        }
    }

    /** Nine pictures, the most a post takes, fill the grid: the add tile goes and the nine are shown. */
    @Test
    fun ninePicturesFillTheGrid() {
        repeat(9) { PhoneMedia.photo("view$it") }
        val screen = openPublish()
        addMedia(screen, "图片")
        PhoneMedia.pick(screen, 9)
        assertEquals(9, PostDriver.rows(PostDriver.view(screen, R.id.rv_images)).size)
    }

    /** J-POST-PUBLISH-VIDEO: a gallery video: the cover frame is uploaded, then the video, then the post. */
    @Test
    fun videoPostUploadsCoverAndVideo() {
        PhoneMedia.video("waves")
        val screen = openPublish()
        AppDriver.type(screen, R.id.et_content, "海浪")
        addMedia(screen, "视频")
        PhoneMedia.pick(screen, 1)
        PostDriver.right(screen)
        published(screen)
        assertEquals("发布成功", AppDriver.lastToast())
        val post = newPost()
        assertEquals(2, post.get("type").asInt)
        assertEquals(15, post.get("video_duration").asInt)
        val video = post.get("video_url").asString
        val cover = post.get("cover_url").asString
        assertTrue(video, video.endsWith(".mp4"))
        assertEquals(4096, PostDriver.uploaded(server, video)!!.size)
        assertNotNull(cover, PostDriver.uploaded(server, cover))
        assertEquals(800, post.get("image_width").asInt)
        assertEquals(450, post.get("image_height").asInt)
    }

    /** Nothing to publish is refused; a video whose cover frame cannot be read stops before any upload. */
    @Test
    fun emptyPostAndUnreadableVideoAreRefused() {
        PhoneMedia.video("broken", frame = false)
        val screen = openPublish()
        PostDriver.right(screen)
        assertEquals("请输入内容或添加图片、视频", AppDriver.lastToast())
        addMedia(screen, "视频")
        PhoneMedia.pick(screen, 1)
        PostDriver.right(screen)
        PostDriver.waitFor("the cover check") { AppDriver.lastToast() == "生成视频封面失败" }
        assertEquals(false, screen.isFinishing)
        assertEquals(1, server.collection("posts").size)
    }

    /** J-POST-TAGS: up to three tags are chosen (a fourth is refused), shown on the screen and sent with the post. */
    @Test
    fun chosenTagsAreShownAndSentWithThePost() {
        val screen = openPublish()
        AppDriver.click(screen, R.id.ll_tags)
        val tags: Activity = AppDriver.follow(screen)
        val grid = PostDriver.view<RecyclerView>(tags, R.id.rv_tags)
        fun tag(name: String) = PostDriver.rows(grid).first { PostDriver.text(it, R.id.tv_tag_name) == name }
        listOf("旅行", "徒步", "美食", "日常").forEach { tag(it).performClick(); StandIn.settle(2) }
        assertEquals("最多选择3个", AppDriver.lastToast())
        AppDriver.click(tags, R.id.btn_submit)
        val result = shadowOf(tags)
        shadowOf(screen).receiveResult(tags.intent, result.resultCode, result.resultIntent)
        AppDriver.back()
        assertEquals("#旅行、#徒步、#美食", PostDriver.text(screen, R.id.tv_tags_value))
        AppDriver.type(screen, R.id.et_content, "周末去哪")
        PostDriver.right(screen)
        published(screen)
        assertEquals(listOf(1, 2, 3), newPost().getAsJsonArray("tags").map { it.asInt })
    }
}
