/*
 * Matches names that start with the job id and a pipe, so job 7 matches "7|a" but not "71|a".
 */
package top.aldavo.app.core

private fun cleanupPayloadFilesPrefixFilter(job: AttachmentUploadQueue.QueueJob) =
    { name: String -> name.startsWith("${job.jobId}|") }
