/*
 * Returns the persona input's current text on each call, without trimming it.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class RoomFormDialogPersonaGetter(private val binding: DialogRoomFormBinding) : () -> String {
    override fun invoke(): String = binding.personaInput.text.toString()
}
