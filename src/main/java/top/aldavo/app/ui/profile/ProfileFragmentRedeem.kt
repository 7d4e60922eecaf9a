/*
 * Posts a redeem code and, on success, clears the input, shows the server message with the new
 * point total in green, then refreshes the session and the points. Any failure shows a red message
 * instead.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject
import top.aldavo.app.R
import top.aldavo.app.core.Api
import top.aldavo.app.core.MotionSystem
import top.aldavo.app.core.Session
import top.aldavo.app.core.skinColor

internal suspend fun ProfileFragment.redeem(code: String) {
    try {
        val d = Api.asObj(Api.post("/api/redeem", JSONObject().put("code", code)))
        b.redeemInput.setText("")
        MotionSystem.transitionVisibility(b.redeemMsg, true)
        b.redeemMsg.setTextColor(requireContext().skinColor(R.color.green))
        b.redeemMsg.text = d.optString("message") + "（当前总点数：" + d.optInt("points") + "）"
        // A failed session refresh is swallowed, so it cannot turn a successful redemption into
        // the red failure message.
        try {
            Session.fetchMe()
        } catch (e: Exception) {
            rethrowIfCancellation(e)
        }
        loadPoints()
    } catch (e: Exception) {
        rethrowIfCancellation(e)
        MotionSystem.transitionVisibility(b.redeemMsg, true)
        b.redeemMsg.setTextColor(requireContext().skinColor(R.color.red))
        b.redeemMsg.text = "兑换失败：" + e.message
    } finally {
        // Uses the nullable binding because the view may already be destroyed by the time the
        // request finishes.
        _b?.redeemButton?.isEnabled = true
    }
}
