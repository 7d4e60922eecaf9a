/*
 * A no-argument callback where each call just delegates to loadRooms.
 */
package top.aldavo.app.ui.rooms

/** 刷新房间列表。 */
internal class ReloadRooms(private val fragment: RoomsFragment) : () -> Unit {
    override fun invoke() {
        fragment.loadRooms()
    }
}
