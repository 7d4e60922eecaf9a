/*
 * Wraps a job comparator and settles its ties by jobId, so two jobs with equal createdAt under the
 * created-at comparators sort by ascending jobId.
 */
package top.aldavo.app.core

internal class JobIdTieBreakComparator(
            private val comparator: Comparator<AttachmentDownloadQueue.DownloadJob>
        ) : Comparator<AttachmentDownloadQueue.DownloadJob> {
            override fun compare(
                a: AttachmentDownloadQueue.DownloadJob,
                b: AttachmentDownloadQueue.DownloadJob
            ): Int {
                val result = comparator.compare(a, b)
                return if (result != 0) result else compareValues(a.jobId, b.jobId)
            }
        }
