/*
 * Orders queue jobs by ascending sequence, and equal sequences compare as equal.
 */
package top.aldavo.app.core

private val queueJobSequenceComparator =
    compareBy<AttachmentUploadQueue.QueueJob>({ it.sequence })
