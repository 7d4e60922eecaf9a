/*
 * Replaces the persona input's whole text with the given string on each call.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class RoomFormDialogPersonaSetter(private val binding: DialogRoomFormBinding) : (String) -> Unit {
    override fun invoke(text: String) {
        binding.personaInput.setText(text)
    }
}
