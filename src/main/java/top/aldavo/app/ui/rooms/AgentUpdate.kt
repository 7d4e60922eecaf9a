/*
 * Sends a room's agent settings as one JSON POST built from the chosen model, the form state and
 * the budget.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.databinding.DialogRoomFormBinding

/**
 * A null effort becomes JSONObject.NULL, so the key is sent as an explicit null.
 */
internal suspend fun agentUpdate(enc: String, model: String, agentState: RoomFormDialog.AgentFormState, b: DialogRoomFormBinding, budget: Any?) = Api.post("/api/rooms/$enc/agent-settings", JSONObject()
    .put("agent_model", model)
    .put("agent_reasoning_effort", agentState.selectedEffort() ?: JSONObject.NULL)
    .put("agent_reply_thinking", b.agentReplyThinkingCheck.isChecked)
    .put("agent_daily_budget", budget))
