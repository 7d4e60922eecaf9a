/*
 * A settings callback whose string argument is ignored; it returns Unit.
 */
package top.aldavo.app.ui.rooms

object RoomAdapterOnSettings : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
