package top.aldavo.app.core

import kotlin.comparisons.compareValues
import top.aldavo.app.core.AttachmentUploadQueue.QueueJob

internal class ThenByJobIdComparator<T>(
    private val base: Comparator<T>,
) : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        val value = base.compare(o1, o2)
        // On a tie, order by jobId. Both items must be QueueJob, or the cast throws.
        return if (value != 0) value else compareValues((o1 as QueueJob).jobId, (o2 as QueueJob).jobId)
    }
}
