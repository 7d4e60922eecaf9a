/*
 * Orders JSON messages by ascending numeric "id", reading a missing id as 0.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject

internal class FetchHistoryIdComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject): Int = compareValues(a.optLong("id"), b.optLong("id"))
}
