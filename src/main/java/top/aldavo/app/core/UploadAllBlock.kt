/*
 * Uploads pending attachments one at a time through AttachmentClient.uploadOne and collects the
 * results in a JSONArray in list order.
 */
package top.aldavo.app.core

import org.json.JSONArray

private class UploadAllBlock(

    private val items: List<PendingAttachment>,

    private val onProgress: (name: String, bytes: Long, total: Long) -> Unit,

) {

    suspend operator fun invoke(): JSONArray {

        val out = JSONArray()

        for ((index, item) in items.withIndex()) {

            // The index keeps keys distinct even for identical files.
            val key = "legacy-" + AttachmentClient.sha256(item.file) + "-" + index

            out.put(AttachmentClient.uploadOne(item, key, onProgress))

        }

        return out

    }

}
