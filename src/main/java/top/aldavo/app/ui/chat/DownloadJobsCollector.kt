/*
 * Redraws the whole chat list when any download snapshot belongs to the account in
 * Session.username.
 */
package top.aldavo.app.ui.chat

import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.AttachmentDownloadSnapshot
import top.aldavo.app.core.Session

internal class DownloadJobsCollector(private val activity: ChatActivity) : FlowCollector<List<AttachmentDownloadSnapshot>> {
    override suspend fun emit(value: List<AttachmentDownloadSnapshot>) {
        // Snapshots for other accounts are ignored, and a single match triggers a full refresh.
        if (value.any { it.account == Session.username }) activity.adapter.notifyDataSetChanged()
    }
}
