package top.aldavo.app.core

import org.junit.Assert.assertEquals
import org.junit.Test

/** Finding the reading position again after the message list changed. */
class ScrollAnchorResolverTest {
    private val ids = listOf(10L, 20L, 30L, 40L)

    @Test
    fun fallsBackToNeighboursThenGivesUp() {
        assertEquals(2, ScrollAnchorResolver.resolve(ids, 30, 20, 40))
        // The anchor is gone: its next neighbour took its place.
        assertEquals(3, ScrollAnchorResolver.resolve(ids, 35, 30, 40))
        // Anchor and next are gone: the slot after the previous one, kept inside the list.
        assertEquals(2, ScrollAnchorResolver.resolve(ids, 25, 20, 26))
        assertEquals(3, ScrollAnchorResolver.resolve(ids, 45, 40, 0))
        assertEquals(-1, ScrollAnchorResolver.resolve(ids, 5, 0, 7))
        assertEquals(-1, ScrollAnchorResolver.resolve(emptyList(), 5, 4, 6))
    }
}
