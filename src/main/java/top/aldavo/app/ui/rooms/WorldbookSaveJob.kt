/*
 * Sends the validated entries with their loaded version in one PUT, with the dialog's positive
 * button disabled while the request runs.
 */
package top.aldavo.app.ui.rooms

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONArray
import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

/** Submit the validated worldbook payload and dismiss the dialog on success. */
internal suspend fun saveWorldbook(
    dialog: AlertDialog,
    encodedRoomId: String,
    parsed: JSONArray,
    worldbookVersion: Int,
    activity: AppCompatActivity,
) {
    val positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
    // Disabling the button stops repeat clicks from launching a second save while this one is in
    // flight.
    positive.isEnabled = false
    try {
        Api.put(
            "/api/rooms/$encodedRoomId/worldbook",
            JSONObject()
                .put("entries", parsed)
                .put("version", worldbookVersion),
        )
        Ui.toast(activity, "世界书已保存")
        dialog.dismiss()
    } catch (e: Exception) {
        Ui.toast(activity, e.message ?: "世界书保存失败")
    } finally {
        // The button is re-enabled in every outcome, so after a failed save the user can edit and
        // retry.
        positive.isEnabled = true
    }
}
