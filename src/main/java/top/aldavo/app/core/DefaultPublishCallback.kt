package top.aldavo.app.core

// No-op progress callback used when publish is called without one.
internal val DefaultPublishCallback: (AttachmentJobSnapshot) -> Unit = { }
