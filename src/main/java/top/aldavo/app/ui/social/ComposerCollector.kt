/*
 * Renders the activity's composer state into its views on each emission; the emitted Int is
 * ignored and state is read directly.
 */
package top.aldavo.app.ui.social

import android.view.View
import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.Ui

class ComposerCollector(private val activity: DmChatActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val binding = activity.binding
        val state = activity.state
        // The input is rewritten only when it differs from the draft, so typing isn't reset;
        // selection is clamped, e.g. start 9 on a 5-character draft becomes 5.
        if (binding.messageInput.text.toString() != state.draft) {
            binding.messageInput.setText(state.draft)
            val length = state.draft.length
            binding.messageInput.setSelection(
                state.selectionStart.coerceIn(0, length),
                state.selectionEnd.coerceIn(0, length),
            )
        }
        binding.attachmentProgress.visibility =
            if (state.preparing) View.VISIBLE else View.GONE
        binding.attachmentProgress.text = state.preparationText
        binding.attachmentButton.isEnabled = !state.preparing && !state.sending
        activity.renderPendingAttachments()
        // The error is shown once and then cleared, so a later emission won't toast it again.
        if (state.error.isNotBlank()) {
            Ui.toast(activity, state.error)
            state.error = ""
        }
        activity.updateSendEnabled()
    }
}
