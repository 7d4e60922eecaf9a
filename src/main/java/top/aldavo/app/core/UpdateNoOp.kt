/*
 * The shared INSTANCE is a snapshot callback that does nothing when called.
 */
package top.aldavo.app.core

internal fun interface UpdateNoOp : (AttachmentDownloadSnapshot) -> Unit {
        companion object {
            val INSTANCE = UpdateNoOp {}
        }
    }
