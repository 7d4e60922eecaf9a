package top.aldavo.app.core

/**
 * Orders jobs by createdAt, oldest first; a null createdAt sorts before any value.
 */
internal class DrainCreatedAtComparator : Comparator<AttachmentDownloadQueue.DownloadJob> {
            override fun compare(
                p1: AttachmentDownloadQueue.DownloadJob,
                p2: AttachmentDownloadQueue.DownloadJob
            ): Int = compareValues(p1.createdAt, p2.createdAt)
        }
