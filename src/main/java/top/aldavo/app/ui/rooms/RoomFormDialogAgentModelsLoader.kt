/*
 * Loads compatible agent models into the form state; any exception from the load routes to
 * showFailure instead of bind.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.ui.rooms.RoomFormDialog.AgentFormState

internal class RoomFormDialogAgentModelsLoader(private val agentState: AgentFormState) {
    suspend fun load() {
        try {
            agentState.bind(RoomFormDialog.loadCompatibleAgentModels())
        } catch (e: Exception) {
            agentState.showFailure()
        }
    }
}
