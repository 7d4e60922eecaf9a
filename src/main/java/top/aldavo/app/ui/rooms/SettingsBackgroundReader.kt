/*
 * Reads the background input's current text from the settings form binding on each call.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.DialogRoomFormBinding

internal class SettingsBackgroundReader(private val b: DialogRoomFormBinding) : () -> String {
    override fun invoke(): String = b.backgroundInput.text.toString()
}
