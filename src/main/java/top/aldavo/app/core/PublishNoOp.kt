/*
 * The shared INSTANCE is a snapshot callback whose body ignores every snapshot.
 */
package top.aldavo.app.core

internal fun interface PublishNoOp : (AttachmentDownloadSnapshot) -> Unit {
        companion object {
            val INSTANCE = PublishNoOp {}
        }
    }
