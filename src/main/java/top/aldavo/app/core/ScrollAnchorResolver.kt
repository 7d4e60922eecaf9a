package top.aldavo.app.core

/** Finds a saved reading anchor again in a changed message list. */
object ScrollAnchorResolver {
    /**
     * The index of [id] in [ids]. If it is gone, the index of [next], which now sits where the
     * anchor was; then the slot after [previous], kept inside the list. -1 when none is found.
     * An id of 0 means none.
     */
    fun resolve(ids: List<Long>, id: Long, previous: Long, next: Long): Int {
        if (id != 0L) ids.indexOf(id).takeIf { it >= 0 }?.let { return it }
        if (next != 0L) ids.indexOf(next).takeIf { it >= 0 }?.let { return it }
        if (previous != 0L) {
            ids.indexOf(previous).takeIf { it >= 0 }?.let { return minOf(it + 1, ids.lastIndex) }
        }
        return -1
    }
}
