/*
 * Sorts chat messages by ascending id, the same order LoadHistoryIdComparator uses.
 */
package top.aldavo.app.ui.chat

internal class LoadOlderHistoryIdComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
