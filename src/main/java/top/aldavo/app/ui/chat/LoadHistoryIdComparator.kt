/*
 * Orders chat messages by ascending id, and equal ids compare as equal.
 */
package top.aldavo.app.ui.chat

internal class LoadHistoryIdComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(a.id, b.id)
}
