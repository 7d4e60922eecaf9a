/*
 * Cancels one queued attachment upload when a broadcast with the cancel action carries a non-blank
 * job_id extra. Any other intent is ignored.
 */
package top.aldavo.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AttachmentUploadCancelReceiver : BroadcastReceiver() {
  override fun onReceive(context: Context, intent: Intent?) {
    if (intent == null || intent.action != "top.aldavo.app.CANCEL_ATTACHMENT_UPLOAD") {
      return
    }
    val jobId = intent.getStringExtra("job_id").orEmpty()
    if (jobId.isNotBlank()) AttachmentUploadQueue.cancel(jobId)
  }
}
