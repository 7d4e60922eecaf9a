/*
 * Computes the next beforeId while paging older history toward a target id, and finds which known
 * ids a fetched page shows to be gone.
 */
package top.aldavo.app.core

object HistoryBridgeCursor {

    fun next(
        targetId: Long,
        pageIds: List<Long>,
        hasMore: Boolean,
        beforeId: Long?,
        requestedBeforeId: Long?,
    ): Long? {
        if (targetId <= 0L || !hasMore) return null

        // Ids of zero or less are ignored; a page with no positive id throws
        // IllegalStateException.
        val oldestServerId = pageIds.filter { it > 0L }.minOrNull()
            ?: error("历史分页返回空页，请刷新重试")

        if (oldestServerId <= targetId) return null

        // The cursor must equal the oldest returned id and fall below the previous request's
        // cursor, otherwise paging would loop.
        if (beforeId == null || beforeId != oldestServerId || requestedBeforeId != null && beforeId >= requestedBeforeId) {
            error("历史分页游标未前进，请刷新重试")
        }

        // 下一次请求使用服务端给出的 beforeId
        return beforeId
    }

    /** 只清理游标已覆盖、本页未返回的服务端 ID。 */
    fun staleIds(
        knownNonPendingIds: Set<Long>,
        returnedIds: Set<Long>,
        oldestReturnedId: Long?,
        exhausted: Boolean,
    ): Set<Long> {
        // Known {5, 8, 12}, returned {12}, oldest 8: floor 8, so 8 is stale while 5 stays.
        val cursorFloor = when {
            exhausted -> 0L
            oldestReturnedId != null -> oldestReturnedId
            else -> return emptySet()
        }
        return knownNonPendingIds.filterTo(mutableSetOf()) { id ->
            id > 0L && id >= cursorFloor && id !in returnedIds
        }
    }
}
