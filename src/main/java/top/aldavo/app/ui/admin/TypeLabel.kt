package top.aldavo.app.ui.admin

import org.json.JSONObject

/** 卡密类型标签（找不到则原样返回）。 */
private fun typeLabel(types: JSONObject, t: String): String = types.optJSONObject(t)?.optString("label") ?: t
