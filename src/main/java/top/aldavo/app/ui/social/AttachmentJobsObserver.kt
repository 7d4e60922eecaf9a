package top.aldavo.app.ui.social

import top.aldavo.app.core.AttachmentUploadQueue

/** Forwards this DM's attachment upload jobs to the activity. */
suspend fun DmChatActivity.observeAttachmentJobs() {
    // Collecting suspends until the calling coroutine is cancelled.
    AttachmentUploadQueue.snapshots.collect(AttachmentJobsCollector(this))
}
