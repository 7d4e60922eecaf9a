/*
 * Suspends while it collects upload queue snapshots, sending each through the collector that
 * filters jobs by room.
 */
package top.aldavo.app.ui.chat

import top.aldavo.app.core.AttachmentUploadQueue

internal suspend fun collectAttachmentJobs(activity: ChatActivity) {
    AttachmentUploadQueue.snapshots.collect(AttachmentJobsSyncCollector(activity))
}
