/*
 * Formats one billing record as a single line: the first 19 timestamp characters, the model, and
 * the charged points shown as negative.
 */
package top.aldavo.app.ui.admin

import org.json.JSONObject

internal object BillingTextFormatter : (JSONObject) -> CharSequence {
    override fun invoke(x: JSONObject): CharSequence =
        "${x.optString("timestamp").take(19)} | ${x.optString("model")} | -${x.optInt("points_charged")}点"
}
