package top.aldavo.app.ui.rooms

import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import kotlin.Pair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Hand the positive button click off to the coroutine; we return `false` so the dialog stays
 * open until [updateVisitorAdmins] decides whether to dismiss.
 */
internal class VisitorSaveHandler(
    private val scope: CoroutineScope,
    private val checks: List<Pair<JSONObject, CheckBox>>,
    private val activity: AppCompatActivity,
    private val encRoom: String,
) : (AlertDialog) -> Boolean {
    override fun invoke(dialog: AlertDialog): Boolean {
        // The admin updates run in the coroutine, so this returns before any request completes.
        scope.launch { updateVisitorAdmins(dialog, checks, activity, encRoom) }
        // The Save click alone never closes the dialog.
        return false
    }
}
