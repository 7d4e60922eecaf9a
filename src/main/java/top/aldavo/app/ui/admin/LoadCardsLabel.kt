/*
 * Pairs a type with its label from types; the type itself is used only when its entry is missing.
 */
package top.aldavo.app.ui.admin

import org.json.JSONObject

/** 取类型标签，返回 (类型, 标签)；找不到则用类型本身。 */
private fun loadCardsLabel(types: JSONObject, t: String): Pair<String, String> {
    val label = types.optJSONObject(t)?.optString("label") ?: t
    return t to label
}
