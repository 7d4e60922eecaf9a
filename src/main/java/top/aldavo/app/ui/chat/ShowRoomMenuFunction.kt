/*
 * Function object that calls the activity's showRoomMenu when invoked.
 */
package top.aldavo.app.ui.chat

private class ShowRoomMenuFunction(private val receiver: ChatActivity) : () -> Unit {
    override operator fun invoke() = receiver.showRoomMenu()
}
