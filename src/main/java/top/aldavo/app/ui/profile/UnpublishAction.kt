/*
 * Click action that unpublishes the item by id and title only when its status is exactly
 * "published"; for any other status it does nothing.
 */
package top.aldavo.app.ui.profile

import org.json.JSONObject

internal class UnpublishAction(
    private val item: JSONObject,
    private val fragment: ProfileFragment,
    private val id: String,
    private val title: String,
) : () -> Unit {
    override fun invoke() {
        if (item.optString("status") == "published") fragment.unpublish(id, title)
    }
}
