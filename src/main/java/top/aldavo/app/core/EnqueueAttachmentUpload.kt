/*
 * Validates a send request and turns it into a persisted upload job. Staged attachment files are
 * moved into a per-job folder, the job is stored in the shared map and written to disk under
 * diskLock, listeners are notified and background scheduling is requested. A repeated client
 * message id for the same account and target returns the existing snapshot. Any preparation
 * failure removes the job, tries to put moved files back, deletes the folder and rethrows.
 */
package top.aldavo.app.core

import android.util.Log
import java.io.File
import java.util.UUID
import kotlin.math.absoluteValue

suspend fun enqueueAttachmentUpload(
  targetKind: String,
  attachments: List<PendingAttachment>,
  targetId: String,
  content: String,
  requestedClientMessageId: String? = null,
): AttachmentJobSnapshot {
  // A failed read of app is treated as the queue not being initialized yet.
  check(runCatching { AttachmentUploadQueue.app }.isSuccess) { "上传队列尚未初始化" }
  val account = Session.username.takeIf(String::isNotBlank) ?: error("请先登录")
  require(targetKind == "dm" || targetKind == "room") { "不支持的发送目标" }
  require(targetKind != "room" || attachments.isEmpty()) { "房间不支持附件" }
  require(targetId.isNotBlank()) { "发送目标不能为空" }
  require(content.isNotBlank() || attachments.isNotEmpty()) { "消息不能为空" }
  require(attachments.size <= 10) { "每条消息最多发送 10 个附件" }
  val cid = requestedClientMessageId ?: UUID.randomUUID().toString()
  synchronized(AttachmentUploadQueue.diskLock) {
    AttachmentUploadQueue.jobs.values.firstOrNull {
      it.account == account && it.targetKind == targetKind && it.targetId == targetId && it.clientMessageId == cid
    }?.let { return AttachmentUploadQueue.snapshot(it) }
  }

  val jobId = UUID.randomUUID().toString()
  // Reading and incrementing the counter under diskLock gives each job a distinct sequence, even
  // when enqueues run concurrently.
  val sequence = synchronized(AttachmentUploadQueue.diskLock) {
    val value = AttachmentUploadQueue.nextSequence
    AttachmentUploadQueue.nextSequence += 1
    value
  }
  // The hash magnitude is shifted left 20 bits and the low 20 bits of the current millis are
  // added. The sum is clamped to at least 1 and then negated, so localId is always negative. For
  // example, hash 3 with low bits 5 gives -(3145728+5) = -3145733.
  val tempClientId = -(((cid.hashCode().toLong().absoluteValue) shl 20) + (System.currentTimeMillis() and 0xFFFFF)).coerceAtLeast(1L)
  val dir = AttachmentUploadQueue.jobDirectory(account, jobId)
  dir.mkdirs()
  val payloadDir = File(dir, "files").apply { mkdirs() }
  val files = mutableListOf<AttachmentUploadQueue.QueueFile>()
  try {
    val payloadBytes = attachments.sumOf { it.size.coerceAtLeast(0L) }
    // Requires 8 MiB of headroom beyond the attachment total, so 20 MiB of attachments needs 28
    // MiB usable.
    if (payloadBytes > 0 && payloadDir.usableSpace < payloadBytes + 8L * 1024 * 1024) {
      error("应用存储空间不足，无法准备附件")
    }
    attachments.forEachIndexed { index, attachment ->
      val file = File(payloadDir, "%03d_%s".format(index, AttachmentUploadQueue.safeName(attachment.name)))
      File(attachment.file.parentFile, attachment.file.name + ".upload.json").delete()
      File(attachment.file.parentFile, attachment.file.name + ".ready.json").delete()
      if (!attachment.file.renameTo(file)) {
        attachment.file.copyTo(file, overwrite = false)
        attachment.file.delete()
      }
      files += AttachmentUploadQueue.QueueFile(file.absolutePath, attachment.name, attachment.mime, file.length())
    }
    val user = Session.currentUser
    val job = AttachmentUploadQueue.QueueJob(
      jobId = jobId,
      clientMessageId = cid,
      localId = tempClientId,
      account = account,
      senderDisplay = user?.optString("display_name")?.takeIf(String::isNotBlank) ?: account,
      senderAvatar = user?.optString("avatar").orEmpty(),
      targetKind = targetKind,
      targetId = targetId,
      content = content,
      createdAt = System.currentTimeMillis(),
      sequence = sequence,
      files = files,
      state = "queued",
    )
    synchronized(AttachmentUploadQueue.diskLock) {
      AttachmentUploadQueue.jobs[job.jobId] = job
      AttachmentUploadQueue.persist(job)
    }
    AttachmentUploadQueue.publish()
    // A scheduling failure is only logged, because the job is already saved and the snapshot is
    // still returned.
    runCatching { UploadTransferScheduler.schedule(AttachmentUploadQueue.app) }
      .onFailure { Log.w("AttachmentQueue", "上传任务已保存，等待下次前台调度", it) }
    return AttachmentUploadQueue.snapshot(job)
  } catch (error: Exception) {
    synchronized(AttachmentUploadQueue.diskLock) {
      AttachmentUploadQueue.jobs.remove(jobId)
    }
    // Files already moved in go back to where they were staged before the folder is deleted.
    files.forEachIndexed { index, moved ->
      val staged = attachments[index].file
      runCatching { File(moved.path).let { if (!it.renameTo(staged)) it.copyTo(staged) } }
    }
    dir.deleteRecursively()
    throw error
  }
}
