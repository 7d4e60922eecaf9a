/*
 * Map-entry predicate that matches entries whose message has the given message's clientMessageId
 * and ignores the Long key.
 */
package top.aldavo.app.ui.chat

internal class SameClientMessageFilter(
    private val message: ChatMessage
) : (Map.Entry<Long, ChatMessage>) -> Boolean {
    override fun invoke(entry: Map.Entry<Long, ChatMessage>): Boolean {
        return entry.value.clientMessageId == message.clientMessageId
    }
}
