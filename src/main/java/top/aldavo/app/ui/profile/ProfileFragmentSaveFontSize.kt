/*
 * Sends the chosen font size to the server and shows a toast on success; on failure the toast
 * includes the exception message.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject
import top.aldavo.app.core.Api
import top.aldavo.app.core.Ui

internal suspend fun ProfileFragment.saveFontSize(size: Int) {
    try {
        Api.post("/api/me/font-size", JSONObject().put("size", size))
        Ui.toast(requireContext(), "字号已保存")
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        Ui.toast(requireContext(), "保存失败：" + e.message)
    }
}
