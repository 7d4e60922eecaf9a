/*
 * Loads a room's visitors from the API and shows them in a dialog, with one checkbox per visitor
 * pre-checked from that visitor's is_admin flag, or a single message when the list is empty. The
 * visitor and checkbox pairs go to VisitorSaveHandler, which later compares each box against its
 * visitor's original flag. Any failure while fetching or building the view ends in a toast instead
 * of a dialog.
 */
package top.aldavo.app.ui.rooms

import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Dialogs
import top.aldavo.app.core.Ui

/**
 * Fetch the visitor list for [encRoom], build a checkbox-list dialog (or a simple message
 * when no one else has ever entered the room), and wire the Save button to [updateVisitorAdmins].
 */
internal suspend fun loadVisitors(
    encRoom: String,
    activity: AppCompatActivity,
    scope: CoroutineScope,
) {
    try {
        // A missing people array gives an empty list, so the empty-room message is shown rather
        // than an error.
        val visitors = Api.asObj(Api.get("/api/rooms/$encRoom/visitors")).optJSONArray("people")
            ?.let { Api.objects(it) } ?: emptyList()
        val box = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(20, 8, 20, 8)
        }
        val checks = mutableListOf<Pair<JSONObject, CheckBox>>()
        if (visitors.isEmpty()) {
            box.addView(TextView(activity).apply {
                text = "还没有其他人进入过这个房间。"
            })
        } else {
            for (visitor in visitors) {
                val check = CheckBox(activity).apply {
                    // Falls back to username when display_name is blank or absent.
                    val label = visitor.optString("display_name").ifBlank { visitor.optString("username") }
                    text = "$label  ·  管理员"
                    isChecked = visitor.optBoolean("is_admin")
                }
                // Each pair keeps the visitor's original JSON, so the save step can compare the
                // box against the is_admin value as loaded.
                checks += visitor to check
                box.addView(check)
            }
        }
        Dialogs.custom(activity, "来过的人", box, positive = "保存", negative = null, handler = VisitorSaveHandler(scope, checks, activity, encRoom))
    } catch (e: Exception) {
        Ui.toast(activity, e.message ?: "加载来访者失败")
    }
}
