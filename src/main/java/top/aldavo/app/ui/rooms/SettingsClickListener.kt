/*
 * Forwards a click to RoomFormDialog.onSettingsClick, passing the clicked view along with the
 * activity, form binding, role rows and two flags captured at construction.
 */
package top.aldavo.app.ui.rooms

import android.view.View
import androidx.appcompat.app.AppCompatActivity
import top.aldavo.app.databinding.DialogRoomFormBinding

internal class SettingsClickListener(
    private val activity: AppCompatActivity,
    private val binding: DialogRoomFormBinding,
    private val canConfigureJev: Boolean,
    private val roleRows: List<*>,
    private val agent: Boolean
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View) {
        RoomFormDialog.onSettingsClick(activity, binding, canConfigureJev, roleRows, agent, view)
    }
}
