package com.cybeto.caihonglvxing.user

import android.app.Activity
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MyContentTest {

    private val server = StandIn.start()

    @After
    fun stop() = server.shutdown()

    private fun shownTexts(activity: Activity) = UserDriver.texts(activity.window.decorView)

    /** Mine → the row [row]: the list shows [text]; tapping it opens the post's detail. */
    private fun listOpensThePost(row: Int, screen: String, text: String) {
        val home = UserDriver.loggedInHome(server)
        val list: Activity = UserDriver.fromMine(home, row)
        assertEquals(screen, list.javaClass.simpleName)
        // The shown texts are passed as the failure message, so a miss prints what the list
        // actually displayed.
        assertTrue(shownTexts(list).toString(), shownTexts(list).contains(text))
        UserDriver.tapText(list, text)
        val detail: Activity = AppDriver.follow(list)
        assertEquals("PostDetailActivity", detail.javaClass.simpleName)
    }

    /** J-USER-MY-POSTS: my own posts, not others'. */
    @Test
    fun myPosts() {
        // The post's user_id 1 matches the logged-in user, so it belongs in "my posts".
        server.seed("""{"posts":[{"id":2,"user_id":1,"content":"洱海边的日落","image_url_arr":[],"type":1}]}""")
        listOpensThePost(R.id.ll_my_post, "MyPostActivity", "洱海边的日落")
    }

    /** J-USER-MY-LIKES: posts I liked. */
    @Test
    fun myLikes() {
        server.seed("""{"post_likes":[{"post_id":1,"user_id":1}]}""")
        // Post 1 comes from the server's default data; its content is the text the liked list is
        // expected to show.
        listOpensThePost(R.id.ll_liked, "MyLikeActivity", "青城山后山的秋天")
    }

    /** J-USER-MY-FAVORITES: posts I collected. */
    @Test
    fun myFavorites() {
        server.seed("""{"post_favorites":[{"post_id":1,"user_id":1}]}""")
        listOpensThePost(R.id.ll_collection, "MyFavoriteActivity", "青城山后山的秋天")
    }

    /** J-USER-MY-COMMENTS: my comments; a row opens the post it was written on. */
    @Test
    fun myComments() {
        // The list row shows the comment's own text, but tapping it must open the post the comment
        // was written on (post_id 1), not the comment.
        server.seed("""{"comments":[{"post_id":1,"user_id":1,"content":"秋天的青城山太美了"}]}""")
        listOpensThePost(R.id.ll_comment, "MyCommentActivity", "秋天的青城山太美了")
    }
}
