package top.aldavo.app.ui.chat

// Messages still tied to a local job sort after all server messages.
internal class ChatMessageSortComparator : Comparator<ChatMessage> {
    override fun compare(a: ChatMessage, b: ChatMessage): Int {
        // Example: server id 7 sorts before any local-job message; two local ones compare equal.
        val keyA = a.id.takeIf { a.localJobId.isBlank() } ?: Long.MAX_VALUE
        val keyB = b.id.takeIf { b.localJobId.isBlank() } ?: Long.MAX_VALUE
        return compareValues(keyA, keyB)
    }
}
