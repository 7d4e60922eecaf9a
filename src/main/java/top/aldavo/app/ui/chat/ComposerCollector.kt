/*
 * On each composer emission, restores the composer, shows a pending error once, and then refreshes
 * the send button.
 */
package top.aldavo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.Ui

internal class ComposerCollector(private val activity: ChatActivity) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        activity.restoreComposer()
        if (activity.state.error.isNotBlank()) {
            Ui.toast(activity, activity.state.error)
            // Cleared so that later emissions don't show it again.
            activity.state.error = ""
        }
        activity.updateSendButton()
    }
}
