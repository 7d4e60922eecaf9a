/*
 * Reports one item's upload progress as the bytes sent plus an offset.
 */
package top.aldavo.app.core

internal class UploadOneProgress(

    private val onProgress: (name: String, bytes: Long, total: Long) -> Unit,

    private val item: PendingAttachment,

    private val base: Long,

) : (Long) -> Unit {

    override fun invoke(sent: Long) {

        // For example, base 100, sent 950 and size 1000 report 1000.
        onProgress(item.name, (base + sent).coerceAtMost(item.size), item.size)

    }

}
