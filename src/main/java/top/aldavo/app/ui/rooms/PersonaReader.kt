/*
 * Reads the persona input's current text as a plain string on each call.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class PersonaReader(private val b: DialogRoomFormBinding) : () -> String {
    override fun invoke(): String = b.personaInput.text.toString()
}
