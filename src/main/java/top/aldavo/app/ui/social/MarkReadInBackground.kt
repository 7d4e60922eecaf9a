/*
 * Suspending wrapper that just calls the activity's markRead.
 */
package top.aldavo.app.ui.social

suspend fun DmChatActivity.markReadInBackground() {
    markRead()
}
