/*
 * Reads the room name input's current text as a plain string on each call.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class RoomNameReader(private val b: DialogRoomFormBinding) : () -> String {
    override fun invoke(): String = b.roomNameInput.text.toString()
}
