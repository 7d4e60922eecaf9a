/*
 * Forwards each emitted list of upload job snapshots to the chat activity, keeping only jobs that
 * belong to the current room.
 */
package top.aldavo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.AttachmentJobSnapshot
import top.aldavo.app.core.Session

internal class AttachmentJobsSyncCollector(
    private val activity: ChatActivity
) : FlowCollector<List<AttachmentJobSnapshot>> {
    override suspend fun emit(value: List<AttachmentJobSnapshot>) {
        // A job passes only if its account, its "room" target kind and its room name all match; an
        // empty result is still sent on.
        activity.syncAttachmentJobs(value.filter { it.account == Session.username && it.targetKind == "room" && it.targetId == activity.roomName })
    }
}
