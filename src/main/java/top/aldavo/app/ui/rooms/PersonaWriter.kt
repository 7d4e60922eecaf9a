/*
 * Writes the given string into the persona input, replacing whatever it held.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class PersonaWriter(private val b: DialogRoomFormBinding) : (String) -> Unit {
    override fun invoke(text: String) {
        b.personaInput.setText(text)
    }
}
