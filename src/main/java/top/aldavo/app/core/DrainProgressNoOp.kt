/*
 * Progress callback that discards every snapshot it receives.
 */
package top.aldavo.app.core

internal object DrainProgressNoOp : (AttachmentDownloadSnapshot) -> Unit {
    override fun invoke(snapshot: AttachmentDownloadSnapshot) = Unit
}
