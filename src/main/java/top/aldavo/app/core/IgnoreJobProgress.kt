/*
 * A progress callback that does nothing with each snapshot it gets.
 */
package top.aldavo.app.core

private val ignoreJobProgress = { _: AttachmentJobSnapshot -> }
