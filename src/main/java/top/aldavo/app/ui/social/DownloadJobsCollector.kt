/*
 * Redraws the whole DM list when any download snapshot belongs to the current Session.username;
 * otherwise nothing is redrawn.
 */
package top.aldavo.app.ui.social

import kotlinx.coroutines.flow.FlowCollector
import top.aldavo.app.core.AttachmentDownloadSnapshot
import top.aldavo.app.core.Session

class DownloadJobsCollector(private val activity: DmChatActivity) :
    FlowCollector<List<AttachmentDownloadSnapshot>> {
    override suspend fun emit(value: List<AttachmentDownloadSnapshot>) {
        if (value.any { it.account == Session.username }) {
            activity.dmAdapter.notifyDataSetChanged()
        }
    }
}
