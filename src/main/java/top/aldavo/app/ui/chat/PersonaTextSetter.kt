/*
 * Fills the persona text field and puts the cursor after its last character.
 */
package top.aldavo.app.ui.chat

import top.aldavo.app.databinding.DialogPersonaBinding

internal class PersonaTextSetter(
    private val binding: DialogPersonaBinding
) : (String) -> Unit {
    override fun invoke(text: String) {
        binding.personaEdit.setText(text)
        // The cursor index equals the text length, so "abc" puts it at 3.
        binding.personaEdit.setSelection(text.length)
    }
}
