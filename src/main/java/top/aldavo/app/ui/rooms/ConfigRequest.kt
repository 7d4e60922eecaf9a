/*
 * Fetches a room's config with GET and returns the body as a JSONObject.
 */
package top.aldavo.app.ui.rooms

import org.json.JSONObject
import top.aldavo.app.core.Api

internal suspend fun configRequest(enc: String): JSONObject = Api.asObj(Api.get("/api/rooms/$enc/config"))
