package top.aldavo.app.core

/** How one drainInProcessQueue call ended, for the foreground upload service. */
enum class AttachmentDrainResult {
    /** The queue was drained; jobs waiting for the network may remain. */
    Completed,
    NoRunnableWork,
    MissingSession,
}
