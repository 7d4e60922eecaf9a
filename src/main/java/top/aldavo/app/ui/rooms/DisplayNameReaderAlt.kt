/*
 * Supplies the session's display name, read from Session on every invocation.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.core.Session

internal object DisplayNameReaderAlt : () -> String {
    override fun invoke(): String = Session.displayName
}
