/*
 * Progress callback that accepts transferred and total counts and ignores them.
 */
package top.aldavo.app.core

internal object AttachmentClientEnsureCachedCallback : (Long, Long) -> Unit {
    override fun invoke(
        transferred: Long,
        total: Long
    ) {
    }
}
