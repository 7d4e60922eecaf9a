/*
 * Orders queue jobs by ascending createdAt timestamp, oldest job first.
 */
package top.aldavo.app.core

private class InitCreatedAtComparator : Comparator<AttachmentUploadQueue.QueueJob> {
  override fun compare(a: AttachmentUploadQueue.QueueJob, b: AttachmentUploadQueue.QueueJob) =
    compareValues(a.createdAt, b.createdAt)
}
