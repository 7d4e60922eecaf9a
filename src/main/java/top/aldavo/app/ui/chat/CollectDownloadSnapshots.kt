/*
 * Forwards each download queue snapshot list to a DownloadJobsCollector for this activity.
 */
package top.aldavo.app.ui.chat

import top.aldavo.app.core.AttachmentDownloadQueue

private suspend fun ChatActivity.collectDownloadSnapshots() {
    AttachmentDownloadQueue.snapshots.collect(DownloadJobsCollector(this))
}
