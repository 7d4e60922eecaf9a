/*
 * Suspending DmChatActivity extension that delegates directly to markRead, adding no extra steps.
 */
package top.aldavo.app.ui.social

suspend fun DmChatActivity.sseMarkRead() {
    markRead()
}
