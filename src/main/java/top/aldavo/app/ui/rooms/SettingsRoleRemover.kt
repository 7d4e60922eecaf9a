/*
 * Removes a role row from both the settings form's view and the row list, then calls syncJevLimit
 * with the shortened list.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.ItemRoleEditBinding

private class SettingsRoleRemover(
    private val b: DialogRoomFormBinding,
    private val rb: ItemRoleEditBinding,
    private val rows: MutableList<RoomFormDialog.RoleRow>,
    private val row: RoomFormDialog.RoleRow,
    private val canConfigureJev: Boolean
) : () -> Unit {
    override fun invoke() {
        b.rolesContainer.removeView(rb.root)
        rows.remove(row)
        // This runs after the removal, so the limit is computed from the rows that remain.
        RoomFormDialog.syncJevLimit(canConfigureJev, b, rows)
    }
}
