/*
 * Removes one role row from the form by taking its view out of the roles container and its entry
 * out of the shared row list, so the two stay in step.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding
import top.aldavo.app.databinding.ItemRoleEditBinding

private class CreateRoleRemover(
    private val b: DialogRoomFormBinding,
    private val rb: ItemRoleEditBinding,
    private val rows: MutableList<RoomFormDialog.RoleRow>,
    private val row: RoomFormDialog.RoleRow
) : () -> Unit {
    override fun invoke() {
        b.rolesContainer.removeView(rb.root)
        rows.remove(row)
    }
}
