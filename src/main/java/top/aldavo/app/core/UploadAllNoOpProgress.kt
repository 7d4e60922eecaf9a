/*
 * A private progress callback that discards every name, byte count and total.
 */
package top.aldavo.app.core

private val UploadAllNoOpProgress = { _: String, _: Long, _: Long -> }
