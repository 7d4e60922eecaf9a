/*
 * Handles notification-style broadcast actions for a download job, passing the job id from the
 * intent extra to AttachmentDownloadQueue to open, cancel or retry it.
 */
package top.aldavo.app.core

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class AttachmentDownloadActionReceiver : BroadcastReceiver() {



    override fun onReceive(context: Context, intent: Intent?) {



        val id = intent?.getStringExtra("download_job_id").orEmpty()



        // A missing or blank job id stops handling before any action is matched.
        if (id.isBlank()) return



        when (intent?.action) {



            "top.aldavo.app.OPEN_ATTACHMENT_DOWNLOAD" -> AttachmentDownloadQueue.openCompleted(context, id)



            "top.aldavo.app.CANCEL_ATTACHMENT_DOWNLOAD" -> AttachmentDownloadQueue.cancel(id)



            "top.aldavo.app.RETRY_ATTACHMENT_DOWNLOAD" -> AttachmentDownloadQueue.retry(id)



        }



    }



}
