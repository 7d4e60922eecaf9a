/*
 * A two-string room callback that ignores both arguments and returns Unit.
 */
package top.aldavo.app.ui.rooms

object RoomAdapterOnDelete : (String, String) -> Unit {
    override fun invoke(first: String, second: String) = Unit
}
