/*
 * Wraps another job ordering and breaks its ties by jobId, so jobs equal under base still sort
 * deterministically.
 */
package top.aldavo.app.core

private class DrainJobIdTieBreakComparator(
  private val base: Comparator<AttachmentUploadQueue.QueueJob>,
) : Comparator<AttachmentUploadQueue.QueueJob> {
  override fun compare(a: AttachmentUploadQueue.QueueJob, b: AttachmentUploadQueue.QueueJob): Int {
    val result = base.compare(a, b)
    return if (result == 0) compareValues(a.jobId, b.jobId) else result
  }
}
