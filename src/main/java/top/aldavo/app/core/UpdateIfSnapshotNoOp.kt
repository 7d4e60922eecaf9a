/*
 * A snapshot callback that ignores every snapshot it receives.
 */
package top.aldavo.app.core

internal object UpdateIfSnapshotNoOp : (AttachmentJobSnapshot) -> Unit {
    override fun invoke(snapshot: AttachmentJobSnapshot) {}
}
