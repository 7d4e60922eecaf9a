/*
 * Wraps a base ordering of queue jobs and breaks its ties by jobId.
 */
package top.aldavo.app.core

import kotlin.comparisons.compareValues
import top.aldavo.app.core.AttachmentUploadQueue.QueueJob

/**
 * Gives the same ordering as the receiver, using jobId when the receiver reports a tie.
 */
private val Comparator<AttachmentUploadQueue.QueueJob>.thenByJobId: Comparator<AttachmentUploadQueue.QueueJob>
    get() = thenBy { it.jobId }

internal class ThenByJobIdComparator(
    private val base: Comparator<QueueJob>,
) : Comparator<QueueJob> {
    override fun compare(o1: QueueJob, o2: QueueJob): Int {
        // For example, if base returns 0 for jobs 3 and 5, the result is negative, so job 3 comes
        // first.
        val value = base.compare(o1, o2)
        // On a tie, order by jobId.
        return if (value != 0) value else compareValues(o1.jobId, o2.jobId)
    }
}
