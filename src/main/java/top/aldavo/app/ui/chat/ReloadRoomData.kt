/*
 * Captures the viewport, then runs the three reload steps in order. The first exception skips the
 * remaining steps and is shown as a toast.
 */
package top.aldavo.app.ui.chat

import top.aldavo.app.core.Ui

internal suspend fun ChatActivity.reloadRoomData() {
    captureViewport()
    try {
        loadRoomConfig()
        loadOnlineUsers()
        refreshAfterReconnect()
    } catch (e: Exception) {
        Ui.toast(this, e.message ?: "刷新失败")
    }
}
