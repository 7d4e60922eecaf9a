package top.aldavo.app.ui.rooms

import android.content.DialogInterface
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.net.URLEncoder
import kotlin.Pair
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

/**
 * Reconcile the checked boxes against each visitor's original admin flag and toggle deltas.
 * Disables the positive button, dismisses on success, and re-enables on failure with a toast.
 */
internal suspend fun updateVisitorAdmins(
    dialog: AlertDialog,
    checks: List<Pair<JSONObject, CheckBox>>,
    activity: AppCompatActivity,
    encRoom: String,
) {
    // Disabled while the requests run so a second tap cannot start an overlapping save.
    val positive = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
    positive.isEnabled = false
    try {
        for ((visitor, check) in checks) {
            val before = visitor.optBoolean("is_admin")
            val after = check.isChecked
            // Only boxes whose state differs from the loaded flag send a request, so untouched
            // rows cost nothing.
            if (before != after) {
                val encUser = URLEncoder.encode(visitor.optString("username"), "UTF-8")
                Api.put(
                    "/api/rooms/$encRoom/visitors/$encUser/admin",
                    JSONObject().put("enabled", after),
                )
            }
        }
        Ui.toast(activity, "管理员权限已更新")
        dialog.dismiss()
    } catch (e: Exception) {
        Ui.toast(activity, e.message ?: "保存失败")
        // Flags in the visitor objects are never updated, so a retry compares against the loaded
        // values again and resends changes that already succeeded.
        positive.isEnabled = true
    }
}
