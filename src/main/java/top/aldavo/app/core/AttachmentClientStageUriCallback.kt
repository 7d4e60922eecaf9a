package top.aldavo.app.core

/**
 * Progress callback that ignores all updates.
 */
internal object AttachmentClientStageUriCallback : (String, Long, Long) -> Unit {
    /**
     * Staging still calls this, but label and counts go nowhere.
     */
    override fun invoke(
        label: String,
        completed: Long,
        total: Long
    ) {
    }
}
