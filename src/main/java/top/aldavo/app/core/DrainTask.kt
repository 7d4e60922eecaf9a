/*
 * Called from drainJob on the IO dispatcher; hands the job to AttachmentDownloadQueue.process.
 */
package top.aldavo.app.core

internal suspend fun drainTask(
    job: AttachmentDownloadQueue.DownloadJob,
    onProgress: (AttachmentDownloadSnapshot) -> Unit
) {
    AttachmentDownloadQueue.process(job, onProgress)
}
