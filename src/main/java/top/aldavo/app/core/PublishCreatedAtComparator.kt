/*
 * Singleton comparator ordering jobs oldest createdAt first; equal times compare as zero, leaving
 * ties unresolved.
 */
package top.aldavo.app.core

internal object PublishCreatedAtComparator : Comparator<AttachmentDownloadQueue.DownloadJob> {
        override fun compare(
            a: AttachmentDownloadQueue.DownloadJob,
            b: AttachmentDownloadQueue.DownloadJob
        ): Int = compareValues(a.createdAt, b.createdAt)
    }
