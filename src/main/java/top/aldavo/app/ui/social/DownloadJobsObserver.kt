package top.aldavo.app.ui.social

import top.aldavo.app.core.AttachmentDownloadQueue

/** Keeps DM attachment bubbles in sync with local download progress. */
suspend fun DmChatActivity.observeDownloadJobs() {
    // Collecting suspends until the calling coroutine is cancelled.
    AttachmentDownloadQueue.snapshots.collect(DownloadJobsCollector(this))
}
