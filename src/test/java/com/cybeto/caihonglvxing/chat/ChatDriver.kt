package com.cybeto.caihonglvxing.chat

import android.app.Activity
import android.app.Dialog
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.cybeto.caihonglvxing.AppDriver
import com.cybeto.caihonglvxing.R
import com.cybeto.caihonglvxing.StandIn
import com.cybeto.caihonglvxing.system.SystemDriver
import com.cybeto.caihonglvxing.ui.activity.HomeActivity
import com.cybeto.caihonglvxing.ui.activity.chat.ChatActivity
import com.cybeto.caihonglvxing.ui.fragment.home.HomeMessageFragment
import com.cybeto.caihonglvxing.ui.fragment.home.HomePostFragment
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.hjq.bar.TitleBar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import server.BackendServer

/**
 * Steps through the chat and group screens. The tests log in as the seeded user 1 (旅行小助手, whose
 * profile is complete) and talk to user 2 (山野旅人), whose own app is played by direct API calls.
 */
object ChatDriver {

    const val ME_PHONE = "13800000001"
    const val ME = 1
    const val PEER = 2
    const val PEER_NAME = "山野旅人"

    private val client = OkHttpClient()

    /** Launcher → home, logged in as user 1. */
    fun home(server: BackendServer, phone: String = ME_PHONE): HomeActivity {
        SystemDriver.resetSocketManager()
        val home = AppDriver.launchHome()
        AppDriver.loginBySms(home, server, phone)
        return home
    }

    /** Calls an API path as user [userId], as that user's own app would; returns the whole reply. */
    fun api(server: BackendServer, userId: Int, path: String, json: String = "{}"): JsonObject {
        val request = Request.Builder().url(server.apiUrl + path).header("token", server.tokenFor(userId))
            .post(json.toRequestBody("application/json".toMediaType())).build()
        val text = client.newCall(request).execute().use { it.body!!.string() }
        return JsonParser.parseString(text).asJsonObject
    }

    /** User [from] sends a message to user [to] (a text unless [json] says otherwise); returns the stored message. */
    fun peerSends(server: BackendServer, text: String, from: Int = PEER, to: Int = ME, json: String = """"type":1"""): JsonObject =
        api(server, from, "chat/message/send", """{"to_user_id":$to,"content":"$text",$json}""").getAsJsonObject("data")

    /** Puts a file on the stand-in's storage as another user's app uploads it; returns its URL. */
    fun upload(server: BackendServer, key: String, bytes: ByteArray, type: String = "application/octet-stream"): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("token", "peer")
            .addFormDataPart("key", key)
            .addFormDataPart("file", key.substringAfterLast('/'), bytes.toRequestBody(type.toMediaType()))
            .build()
        client.newCall(Request.Builder().url(server.url).post(body).build()).execute().close()
        return server.filesUrl + key
    }

    // ---------- message tab ----------

    fun messageTab(home: HomeActivity): HomeMessageFragment {
        AppDriver.tab(home, 2)
        return home.supportFragmentManager.fragments.filterIsInstance<HomeMessageFragment>().single()
    }

    fun conversationList(home: HomeActivity): RecyclerView =
        messageTab(home).requireView().findViewById(R.id.rv_home_message_list)

    /** The conversation rows of the message tab (the category header left out). */
    fun conversations(home: HomeActivity): List<View> =
        rows(conversationList(home)).filter { it.findViewById<View>(R.id.tv_conversation_name) != null }

    fun conversation(home: HomeActivity, name: String): View =
        conversations(home).firstOrNull { text(it, R.id.tv_conversation_name) == name }
            ?: error("no conversation $name in ${conversations(home).map { text(it, R.id.tv_conversation_name) }}")

    /** Taps the conversation named [name] and follows to the chat. */
    fun openConversation(home: HomeActivity, name: String): ChatActivity {
        conversation(home, name).performClick()
        return AppDriver.follow(home)
    }

    /** User 2 writes first; user 1 opens the chat from the message tab. */
    fun chatWithPeer(server: BackendServer, first: String = "你好"): Pair<HomeActivity, ChatActivity> {
        peerSends(server, first)
        val home = home(server)
        return home to openConversation(home, PEER_NAME)
    }

    /** Home feed → the card of user 2's post → its author avatar → the profile of user 2. */
    fun peerProfile(home: HomeActivity): Activity {
        AppDriver.tab(home, 0)
        val host = home.supportFragmentManager.fragments.filterIsInstance<HomePostFragment>().single()
        val page: Fragment = host.childFragmentManager.findFragmentByTag("home_post_page_0")!!
        val card = rows(page.requireView().findViewById(R.id.rv_home_dynamic_list)).first()
        card.findViewById<View>(R.id.iv_dynamic_waterfall_avatar).performClick()
        StandIn.settle()
        return AppDriver.follow(home)
    }

    // ---------- chat screen ----------

    fun chatList(chat: Activity): RecyclerView = chat.findViewById(R.id.rv_chat_list)

    /** The message rows of a chat, laid out. */
    fun bubbles(chat: Activity): List<View> {
        layout(chat.window.decorView)
        return rows(chatList(chat)).filter { it.findViewById<View>(R.id.iv_chat_avatar) != null }
    }

    /** The text bubbles of a chat, as their texts. */
    fun texts(chat: Activity): List<String> =
        bubbles(chat).mapNotNull { it.findViewById<TextView>(R.id.tv_chat_text)?.text?.toString() }

    fun bubble(chat: Activity, text: String): View =
        bubbles(chat).firstOrNull { it.findViewById<TextView>(R.id.tv_chat_text)?.text?.toString() == text }
            ?: error("no bubble \"$text\" in ${texts(chat)}")

    fun sendText(chat: Activity, text: String) {
        AppDriver.type(chat, R.id.et_chat_input, text)
        AppDriver.click(chat, R.id.tv_chat_send)
    }

    /** Long-presses [id] in a message row and returns the labels of the menu that opens. */
    fun menu(row: View, id: Int = R.id.fl_chat_bubble): List<String> {
        row.findViewById<View>(id).performLongClick()
        StandIn.settle(2)
        return allTexts(dialog()!!.window!!.decorView)
    }

    /** Opens the "+" panel and taps the cell labelled [label]. */
    fun more(chat: Activity, label: String) {
        AppDriver.click(chat, R.id.iv_chat_more)
        layout(chat.window.decorView)
        tapText(chat.findViewById<ViewGroup>(R.id.fl_chat_panel), label)
    }

    // ---------- views ----------

    fun layout(view: View) {
        view.measure(
            View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY)
        )
        view.layout(0, 0, 1080, 1920)
    }

    fun rows(list: RecyclerView): List<View> {
        layout(list.rootView)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    fun text(view: View, id: Int): String = view.findViewById<TextView>(id)?.text?.toString() ?: ""

    fun text(activity: Activity, id: Int): String = activity.findViewById<TextView>(id)?.text?.toString() ?: ""

    fun views(root: View): Sequence<View> = sequence {
        yield(root)
        if (root is ViewGroup) for (i in 0 until root.childCount) yieldAll(views(root.getChildAt(i)))
    }

    fun allTexts(root: View): List<String> =
        views(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }.filter { it.isNotBlank() }.toList()

    /** Taps the text [text] (or the nearest clickable view holding it). */
    fun tapText(root: View, text: String) {
        val view = views(root).firstOrNull { it.isShown && it is TextView && it.text.toString() == text }
            ?: error("no \"$text\" in ${allTexts(root)}")
        var target: View = view
        while (!target.isClickable && target.parent is View) target = target.parent as View
        target.performClick()
        StandIn.settle()
    }

    fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    fun tapInDialog(text: String) = tapText(dialog()!!.window!!.decorView, text)

    fun titleBar(activity: Activity): TitleBar = views(activity.window.decorView).filterIsInstance<TitleBar>().first()

    /** The title the screen's title bar shows. */
    fun title(activity: Activity): String =
        (TitleBar::class.java.getDeclaredField("titleView").apply { isAccessible = true }.get(titleBar(activity)) as TextView).text.toString()

    fun titleRight(activity: Activity) {
        titleBar(activity).rightView.performClick()
        StandIn.settle()
    }

    /** Closes [top], which finished itself with a result, and hands the result to the screen below. */
    fun returnResult(top: Activity): Activity {
        val resultCode = shadowOf(top).resultCode
        val data = shadowOf(top).resultIntent
        val below = AppDriver.back()
        shadowOf(below).receiveResult(top.intent, resultCode, data)
        StandIn.settle()
        return below
    }

    /** The messages the stand-in holds, oldest first. */
    fun stored(server: BackendServer): List<JsonObject> = server.collection("messages").sortedBy { it.get("id").asInt }
}
