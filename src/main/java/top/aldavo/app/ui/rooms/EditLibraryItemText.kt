/*
 * Serves as a string callback; each call replaces the persona field's whole contents.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.databinding.ItemRoleEditBinding

/** 把传入的文本写进人设输入框。 */
internal class EditLibraryItemText(private val row: ItemRoleEditBinding) : (String) -> Unit {
    override fun invoke(text: String) {
        row.rolePersonaInput.setText(text)
    }
}
