/*
 * Function object that returns a pending attachment's name as a CharSequence.
 */
package top.aldavo.app.ui.social

import top.aldavo.app.core.PendingAttachment

object PendingAttachmentName : (PendingAttachment) -> CharSequence {
    override fun invoke(it: PendingAttachment) = it.name
}
