/*
 * Orders message JSON by id ascending; a missing id counts as 0.
 */
package top.aldavo.app.ui.social

import org.json.JSONObject

class MessageIdComparator : Comparator<JSONObject> {
    override fun compare(a: JSONObject, b: JSONObject) =
        compareValues(a.optLong("id"), b.optLong("id"))
}
