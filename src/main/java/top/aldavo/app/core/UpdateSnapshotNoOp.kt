/*
 * Another snapshot callback that does nothing, returning Unit explicitly.
 */
package top.aldavo.app.core

internal object UpdateSnapshotNoOp : (AttachmentJobSnapshot) -> Unit {
    override fun invoke(snapshot: AttachmentJobSnapshot) = Unit
}
