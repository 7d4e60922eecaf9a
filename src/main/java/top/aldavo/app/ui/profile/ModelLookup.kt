/*
 * Returns the key paired with its nested JSON object, or null when the entry is missing or is not
 * an object.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject

internal class ModelLookup(private val data: JSONObject) : (String) -> Pair<String, JSONObject>? {
    override fun invoke(key: String): Pair<String, JSONObject>? = data.optJSONObject(key)?.let { key to it }
}
