/*
 * Function object that calls the activity's refreshAfterReconnect when invoked.
 */
package top.aldavo.app.ui.chat

internal class RefreshAfterReconnectFunction(private val receiver: ChatActivity) : () -> Unit {
    override operator fun invoke() = receiver.refreshAfterReconnect()
}
