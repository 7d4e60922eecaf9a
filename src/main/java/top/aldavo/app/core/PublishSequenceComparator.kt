/*
 * Sorts queue jobs by their sequence counter in ascending order.
 */
package top.aldavo.app.core

private class PublishSequenceComparator : Comparator<AttachmentUploadQueue.QueueJob> {
  override fun compare(a: AttachmentUploadQueue.QueueJob, b: AttachmentUploadQueue.QueueJob) =
    compareValues(a.sequence, b.sequence)
}
