/*
 * Adapts a (bytes, total) progress callback into AttachmentDownloadQueue.progress, adding the job
 * and snapshot callback captured at construction.
 */
package top.aldavo.app.core

internal class ProcessProgressForwarder(
            private val job: AttachmentDownloadQueue.DownloadJob,
            private val onProgress: (AttachmentDownloadSnapshot) -> Unit
        ) : (Long, Long) -> Unit {
            override fun invoke(bytes: Long, total: Long) {
                AttachmentDownloadQueue.progress(job, bytes, total, onProgress)
            }
        }
