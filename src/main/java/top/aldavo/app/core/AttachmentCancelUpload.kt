/*
 * Cancels a pending upload: collects ids from the file's two JSON sidecars, asks the server to
 * delete each, then removes the sidecars.
 */
package top.aldavo.app.core

import java.io.File
import org.json.JSONObject

internal suspend fun cancelUpload(item: PendingAttachment) {
    val sidecars = listOf(
        File(item.file.parentFile, item.file.name + ".upload.json"),
        File(item.file.parentFile, item.file.name + ".ready.json")
    )
    // Unreadable sidecars and blank ids are skipped, and a duplicate id is deleted only once.
    val ids = sidecars.mapNotNull {
        runCatching { JSONObject(it.readText()).optString("id") }.getOrNull()
            ?.takeIf { value -> value.isNotBlank() }
    }.distinct()
    ids.forEach {
        runCatching { Api.del("/api/attachments/uploads/$it") }
    }
    sidecars.forEach(File::delete)
}
