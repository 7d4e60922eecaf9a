/*
 * Runs plain checks of HistoryBridgeCursor.next and ChatMessage.fromJson, with no server involved.
 * next always passes 100 as the first argument, and failure turns a thrown exception into its
 * message, or null when nothing is thrown.
 */
package top.aldavo.app.ui.chat

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import top.aldavo.app.core.HistoryBridgeCursor

/** The history cursor's paging rules and a message read from JSON with fields missing. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    private fun next(pageIds: List<Long>, hasMore: Boolean, beforeId: Long?, requested: Long?) =
        HistoryBridgeCursor.next(100L, pageIds, hasMore, beforeId, requested)

    private fun failure(block: () -> Any?) = runCatching(block).exceptionOrNull()?.message

    @Test
    fun theHistoryCursorPagesToTheTargetAndRefusesBrokenPages() {
        // A page with more to come continues at 120; null ends paging, as for the page holding 99
        // with 120 requested and for a page with hasMore false.
        assertEquals(120L, next(listOf(150, 120, 130), true, 120L, null))
        assertNull(next(listOf(99, 120), true, 99L, 120L))
        assertNull(next(listOf(150), false, 150L, null))
        // A page of only id -3 counts as an empty page.
        assertEquals("历史分页返回空页，请刷新重试", failure { next(listOf(-3), true, null, null) })
        // A beforeId of 130 against a lowest id of 120, or a beforeId equal to the requested 120,
        // is refused because the cursor did not move.
        assertEquals("历史分页游标未前进，请刷新重试", failure { next(listOf(150, 120), true, 130L, null) })
        assertEquals("历史分页游标未前进，请刷新重试", failure { next(listOf(150, 120), true, 120L, 120L) })
    }

    @Test
    fun aMessageWithMissingFieldsGetsItsDefaults() {
        // With fields missing, turnId falls back to the id as text, displayName to the speaker,
        // and revision to 1.
        val m = ChatMessage.fromJson(JSONObject().put("id", 42).put("speaker", "ann").put("avatar", ""))
        assertEquals("42", m.turnId)
        assertEquals("ann", m.displayName)
        assertEquals(1, m.revision)
        assertNull(m.avatarPath)
        assertNull(m.reasoning)
        assertEquals(0, m.attachments.length())
        // With no id at all, turnId is "0".
        assertEquals("0", ChatMessage.fromJson(JSONObject()).turnId)
    }
}
