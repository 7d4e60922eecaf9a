/*
 * Replaces the background input's text with the given string, serving as a setter function for the
 * settings form.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class SettingsBackgroundWriter(private val b: DialogRoomFormBinding) : (String) -> Unit {
    override fun invoke(text: String) {
        b.backgroundInput.setText(text)
    }
}
