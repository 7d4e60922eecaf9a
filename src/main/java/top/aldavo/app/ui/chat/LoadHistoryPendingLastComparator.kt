package top.aldavo.app.ui.chat

// Messages still tied to a local upload job sort after all stored messages.
internal class LoadHistoryPendingLastComparator : Comparator<ChatMessage> {
    /**
     * Every job-bound message compares as Long.MAX_VALUE, so two pending messages compare equal.
     */
    override fun compare(a: ChatMessage, b: ChatMessage): Int = compareValues(if (a.localJobId.isNotBlank()) Long.MAX_VALUE else a.id, if (b.localJobId.isNotBlank()) Long.MAX_VALUE else b.id)
}
