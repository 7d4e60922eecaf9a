/*
 * Saves the model settings to the server. It then copies the saved values into the cached session
 * user and the thinking selector, and shows a toast on success or failure.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Session
import top.aldavo.app.core.Ui

internal suspend fun ProfileFragment.saveModelSettings(model: String, thinking: String, reasoning: String) {
    try {
        val r = Api.asObj(
            Api.post(
                "/api/me/model",
                JSONObject().put("model", model).put("thinking", thinking).put("reasoning_effort", reasoning)
            )
        )
        // The server's thinking value wins. The requested value is used only when the reply lacks
        // that key.
        val saved = r.optString("thinking", thinking)
        Session.currentUser?.put("model", model)
        Session.currentUser?.put("thinking", saved)
        Session.currentUser?.put("reasoning_effort", reasoning)
        currentThinking = saved
        // Only "on" selects index 1; any other saved value selects index 0.
        b.thinkingSelect.setSelection(if (saved == "on") 1 else 0)
        Ui.toast(requireContext(), "模型设置已保存")
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        Ui.toast(requireContext(), "保存失败：${e.message}")
    }
}
