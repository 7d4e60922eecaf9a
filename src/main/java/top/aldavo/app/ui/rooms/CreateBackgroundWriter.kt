/*
 * Replaces the background input's text with the given string, for callers that take a setter
 * function.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class CreateBackgroundWriter(private val b: DialogRoomFormBinding) : (String) -> Unit {
    override fun invoke(text: String) {
        b.backgroundInput.setText(text)
    }
}
