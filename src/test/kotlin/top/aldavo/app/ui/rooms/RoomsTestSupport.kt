package top.aldavo.app.ui.rooms

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import top.aldavo.app.OtherAccount
import top.aldavo.app.R
import top.aldavo.app.StubTestSupport.settle
import top.aldavo.app.core.Api
import top.aldavo.app.core.SkinManager
import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.FragmentRoomsBinding
import top.aldavo.app.databinding.ItemRoomBinding

// Shared by the Rooms tab tests (top level in their package, so they need no imports).

/** Hosts the Rooms tab the way MainActivity does, without the other tabs (and the update check). */
class RoomsHostActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(SkinManager.current().style)
        super.onCreate(savedInstanceState)
        val frame = FrameLayout(this).apply { id = View.generateViewId() }
        setContentView(frame)
        supportFragmentManager.beginTransaction().add(frame.id, RoomsFragment(), "rooms").commitNow()
    }

    val rooms: RoomsFragment get() = supportFragmentManager.findFragmentByTag("rooms") as RoomsFragment
}

/** Someone else on the stand-in. */
class Elsewhere(prefix: String) : OtherAccount(prefix) {
    /** A room of theirs with one role; its id. */
    fun room(name: String, role: String, extra: JSONObject = JSONObject()): String {
        val body = JSONObject(extra.toString()).put("name", name).put("roles", JSONArray().put(JSONObject().put("name", role)))
        return call("POST", "/api/rooms", body).getString("room_id")
    }
}

val app: android.app.Application get() = RuntimeEnvironment.getApplication()

/** A room made through the API as the device's user; its id. */
fun room(name: String, vararg roles: String, extra: JSONObject = JSONObject()): String = runBlocking {
    val body = JSONObject(extra.toString()).put("name", name)
        .put("roles", JSONArray(roles.map { JSONObject().put("name", it).put("persona", "${it}的人设") }))
    Api.asObj(Api.post("/api/rooms", body)).getString("room_id")
}

fun apiGet(path: String): JSONObject = runBlocking { Api.asObj(Api.get(path)) }

/** The room's row in the Rooms tab's list (GET /api/my-rooms), by id or name. */
fun myRoom(key: String): JSONObject = runBlocking { Api.objects(Api.asArray(Api.get("/api/my-rooms"))) }
    .first { it.getString("room_id") == key || it.getString("name") == key }

/** The objects of the array [key]. */
fun JSONObject.list(key: String): List<JSONObject> = getJSONArray(key).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

/** The children of a container, bound as [bind] does. */
fun <T> ViewGroup.rows(bind: (View) -> T): List<T> = (0 until childCount).map { bind(getChildAt(it)) }

fun join(id: String, body: JSONObject = JSONObject()) = runBlocking { Api.post("/api/rooms/$id/join", body) }

fun openRooms(): RoomsHostActivity = Robolectric.buildActivity(RoomsHostActivity::class.java).setup().get()

val RoomsHostActivity.b: FragmentRoomsBinding get() = FragmentRoomsBinding.bind(rooms.requireView())

/** The rows the room list shows now. */
fun RoomsHostActivity.rows(): List<ItemRoomBinding> = b.roomList.laidOut().rows(ItemRoomBinding::bind)

fun RoomsHostActivity.row(title: String): ItemRoomBinding {
    settle("the row $title") { rows().any { it.roomTitle.text == title } }
    return rows().first { it.roomTitle.text == title }
}

fun RecyclerView.laidOut(): RecyclerView = apply { measure(0, 0); layout(0, 0, 1080, 4000) }

/** The dialog on top once it shows a view with [id]. */
fun dialogWith(id: Int): AlertDialog {
    settle("a dialog with ${app.resources.getResourceEntryName(id)}") {
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.findViewById<View>(id) != null } == true
    }
    return ShadowDialog.getLatestDialog() as AlertDialog
}

fun AlertDialog.ok() = getButton(AlertDialog.BUTTON_POSITIVE).performClick()

/** The create / settings form this dialog shows. */
fun AlertDialog.roomForm() = DialogRoomFormBinding.bind(findViewById<View>(R.id.nameGroup)!!.parent.parent as View)

/** The latest plain dialog (confirm, input) once showing, then its OK button. */
fun confirmLatest() {
    settle("a dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
    (ShadowDialog.getLatestDialog() as AlertDialog).ok()
}
