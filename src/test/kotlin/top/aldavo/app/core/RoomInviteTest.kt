/*
 * Checks how room text is read into a Details of room id and optional invite token, and the record
 * of links the app itself copied. parseDetails takes a link under Api.BASE, with or without an
 * invite query, or a bare id after trimming, while parseLinkDetails takes links only. Plain words,
 * another host and null all give null.
 */
package top.aldavo.app.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The room links the app copies, typed or pasted back into the room search and clipboard prompt. */
class RoomInviteTest {
    @Test
    fun readsRoomLinkInviteLinkAndBareId() {
        val room = RoomInvite.Details("ab23cd45", null)
        assertEquals(room, RoomInvite.parseDetails("${Api.BASE}/chat/ab23cd45"))
        // copy keeps the id, so the expected value differs from the plain link's only by its
        // token.
        assertEquals(room.copy(invite = "tok9"), RoomInvite.parseDetails("${Api.BASE}/chat/ab23cd45?invite=tok9"))
        assertEquals(room, RoomInvite.parseDetails(" ab23cd45 "))
        // The clipboard prompt takes links only.
        assertNull(RoomInvite.parseLinkDetails("ab23cd45"))
    }

    @Test
    fun rejectsOtherText() {
        assertNull(RoomInvite.parseDetails("hello"))
        assertNull(RoomInvite.parseDetails("https://elsewhere.example/chat/ab23cd45"))
        assertNull(RoomInvite.parseLinkDetails(null))
    }

    @Test
    fun remembersTheLinkItCopied() {
        val link = "${Api.BASE}/chat/ab23cd45?invite=tok9"
        RoomInvite.noteCopiedByApp(link)
        assertTrue(RoomInvite.wasCopiedByApp(link))
        assertFalse(RoomInvite.wasCopiedByApp("${Api.BASE}/chat/zz23cd45"))
    }
}
