/*
 * A progress callback that ignores the name, byte count and total.
 */
package top.aldavo.app.core

internal val StageUrisNoOpProgress = { _: String, _: Long, _: Long -> }
