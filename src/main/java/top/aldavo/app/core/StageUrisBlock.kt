/*
 * Stages each Uri in turn through AttachmentClient.stageUri, appending results to the caller's
 * shared list and returning a copy of it.
 */
package top.aldavo.app.core

import android.content.Context
import android.net.Uri
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive

internal class StageUrisBlock(

    private val uris: List<Uri>,

    private val staged: MutableList<PendingAttachment>,

    private val context: Context,

    private val onProgress: (name: String, bytes: Long, total: Long) -> Unit,

) {

    suspend operator fun invoke(scope: CoroutineScope): List<PendingAttachment> {

        for (uri in uris) {

            // Cancellation is checked between files, so items already staged remain in the list.
            scope.coroutineContext.ensureActive()

            staged += AttachmentClient.stageUri(context, uri, onProgress)

        }

        return staged.toList()

    }

}
