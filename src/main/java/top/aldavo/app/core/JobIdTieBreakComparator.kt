package top.aldavo.app.core

/**
 * Makes the ordering total: two jobs with equal createdAt are ordered by jobId rather than left
 * tied.
 */
internal class JobIdTieBreakComparator(
            private val comparator: Comparator<AttachmentDownloadQueue.DownloadJob>
        ) : Comparator<AttachmentDownloadQueue.DownloadJob> {
            override fun compare(
                p1: AttachmentDownloadQueue.DownloadJob,
                p2: AttachmentDownloadQueue.DownloadJob
            ): Int {
                val result = comparator.compare(p1, p2)
                return if (result != 0) result else compareValues(p1.jobId, p2.jobId)
            }
        }
