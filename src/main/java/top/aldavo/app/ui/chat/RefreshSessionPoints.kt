/*
 * Suspending wrapper that delegates straight to Session.refreshPoints.
 */
package top.aldavo.app.ui.chat

import top.aldavo.app.core.Session

internal suspend fun refreshSessionPoints() {
    Session.refreshPoints()
}
