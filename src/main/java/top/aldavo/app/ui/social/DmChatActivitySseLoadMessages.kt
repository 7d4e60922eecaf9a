/*
 * Suspending DmChatActivity extension that delegates to loadMessages, passing null as its only
 * argument.
 */
package top.aldavo.app.ui.social

suspend fun DmChatActivity.sseLoadMessages() {
    loadMessages(null)
}
