/*
 * Narrows each upload snapshot list to jobs for the current Session.username's direct messages
 * with the activity's peer, then hands them to the activity.
 */
package top.aldavo.app.ui.social

import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.AttachmentJobSnapshot
import top.aldavo.app.core.Session

class AttachmentJobsCollector(private val activity: DmChatActivity) :
    FlowCollector<List<AttachmentJobSnapshot>> {
    override suspend fun emit(value: List<AttachmentJobSnapshot>) =
        activity.syncAttachmentJobs(value.filter {
            // All three conditions must hold, and an empty filtered list is still passed on.
            it.account == Session.username &&
                    it.targetKind == "dm" &&
                    it.targetId == activity.peer
        })
}
