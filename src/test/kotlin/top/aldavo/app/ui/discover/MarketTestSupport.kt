package top.aldavo.app.ui.discover

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.core.Api
import top.aldavo.app.core.SkinManager
import top.aldavo.stubs.Store
import top.aldavo.stubs.User

/** Hosts one tab fragment the way MainActivity does, without the other tabs. */
class TabHostActivity : AppCompatActivity() {
    private val container = View.generateViewId()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SkinManager.current().style)
        super.onCreate(savedInstanceState)
        setContentView(FrameLayout(this).apply { id = container })
    }

    fun show(fragment: Fragment): TabHostActivity = apply {
        supportFragmentManager.beginTransaction().add(container, fragment, "tab").commitNow()
    }
}

// Accounts, rooms and listings on the stand-in, for the discover, market, publish and profile
// tests (top level in their package, so `import top.aldavo.app.ui.discover.*` brings them all).

val app get() = RuntimeEnvironment.getApplication()

fun user(name: String): User = synchronized(Store) { Store.users.getValue(name) }

fun points(name: String, monthly: Int = 0, balance: Int = 0) = synchronized(Store) {
    user(name).points.monthly = monthly
    user(name).points.balance = balance
}

fun host(fragment: Fragment): TabHostActivity =
    Robolectric.buildActivity(TabHostActivity::class.java).setup().get().show(fragment)

/** The signed-in user's new room with these AI roles; its id. */
fun room(name: String, vararg roles: String): String = runBlocking {
    val body = JSONObject().put("name", name)
        .put("roles", JSONArray(roles.map { JSONObject().put("name", it).put("persona", "${it}的人设") }))
    Api.asObj(Api.post("/api/rooms", body)).getString("room_id")
}

/** A published listing of a new room (role 掌柜, opening 欢迎光临) of the signed-in user; its id. */
fun listing(title: String, price: Int, tags: List<String> = listOf("日常"), character: Boolean = false): String {
    val roomId = room(title + "房", "掌柜")
    return runBlocking {
        val cover = Api.asObj(Api.upload("/api/market/uploads/cover", "file", "c.jpg", "image/jpeg", byteArrayOf(1, 2, 3)))
        val draft = JSONObject().put("source_room_id", roomId).put("title", title).put("summary", "${title}的简介")
            .put("tags", JSONArray(tags)).put("cover_url", cover.getString("url")).put("price_points", price)
            .put("opening_message", JSONObject().put("role_name", "掌柜").put("content", "欢迎光临"))
        if (character) draft.put("product_type", "character").put("role_name", "掌柜")
        val id = Api.asObj(Api.post("/api/market/drafts", draft)).getJSONObject("draft").getString("draft_id")
        Api.asObj(Api.post("/api/market/drafts/$id/publish")).getJSONObject("listing").getString("listing_id")
    }
}

fun buy(listingId: String, key: String, price: Int): JSONObject = runBlocking {
    Api.asObj(Api.post("/api/market/listings/$listingId/purchase",
        JSONObject().put("idempotency_key", key).put("expected_price_points", price)))
}

fun apiGet(path: String): JSONObject = runBlocking { Api.asObj(Api.get(path)) }

/** A small picture file, returned by the image picker through [pick]. */
fun picture(name: String): Uri = Uri.fromFile(File(app.cacheDir, name).apply {
    val out = ByteArrayOutputStream()
    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366AA.toInt()) }
        .compress(Bitmap.CompressFormat.PNG, 100, out)
    writeBytes(out.toByteArray())
})

/** Answers the picker the activity just opened with [uri]. */
fun pick(activity: Activity, uri: Uri) {
    val request = shadowOf(activity).nextStartedActivityForResult
    check(request.intent.action == Intent.ACTION_GET_CONTENT) { "no picker open" }
    shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
}

/** The dialog showing now whose title is [title]. */
fun dialog(title: String): AlertDialog {
    settle("the dialog $title") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let {
            it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == title
        } == true
    }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

val AlertDialog.message: String get() = findViewById<TextView>(android.R.id.message)?.text.toString()

fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

