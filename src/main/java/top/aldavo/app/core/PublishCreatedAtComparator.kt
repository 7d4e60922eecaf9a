package top.aldavo.app.core

/**
 * Orders jobs by createdAt only, so equal timestamps compare as 0.
 */
internal object PublishCreatedAtComparator : Comparator<AttachmentDownloadQueue.DownloadJob> {
        override fun compare(
            p1: AttachmentDownloadQueue.DownloadJob,
            p2: AttachmentDownloadQueue.DownloadJob
        ): Int = compareValues(p1.createdAt, p2.createdAt)
    }
