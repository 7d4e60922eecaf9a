/*
 * Builds one display line for a model object from its display name and its input and output
 * prices, with each price formatted by the fragment's ptText.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject

internal class ModelsTextFormatter(private val fragment: ProfileFragment) : (JSONObject) -> CharSequence {
    override fun invoke(m: JSONObject): CharSequence {
        // optDouble yields NaN for a missing or non-numeric field, and that NaN is passed to
        // ptText as is.
        val input = m.optDouble("input_pt")
        val output = m.optDouble("output_pt")
        return m.optString("display") + "：输入 " + fragment.ptText(input) + "，输出 " + fragment.ptText(output)
    }
}
