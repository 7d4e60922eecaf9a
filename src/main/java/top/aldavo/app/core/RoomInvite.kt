package top.aldavo.app.core

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * 房间链接的解析，以及记住本应用自己复制的链接。
 * Links: Api.BASE + "/chat/<room id>", and Api.BASE + the path POST /api/rooms/{id}/invites
 * returns, which has the form "/chat/<room id>?invite=<token>".
 */
object RoomInvite {
    data class Details(val roomKey: String, val invite: String?)

    private val BARE_ID = Regex("[A-Za-z0-9]{8}")
    private val LINK = Regex("""https?://\S+""")

    /** The link last put on the clipboard by the app, which the clipboard prompt skips. */
    @Volatile
    private var copied: String? = null

    /** A room link, or a bare 8-character room id. */
    fun parseDetails(text: String): Details? {
        val trimmed = text.trim()
        return if (BARE_ID.matches(trimmed)) Details(trimmed, null) else parseLinkDetails(trimmed)
    }

    /**
     * Only links on Api.BASE's host whose path is /chat/<room id>; the first link in the text is
     * read, so a shared message around it does not matter. Anything else gives null.
     */
    fun parseLinkDetails(text: String?): Details? {
        val url = LINK.find(text.orEmpty())?.value?.toHttpUrlOrNull() ?: return null
        if (url.host != Api.BASE.toHttpUrl().host) return null
        val segments = url.pathSegments.filter { it.isNotEmpty() }
        if (segments.size != 2 || segments[0] != "chat" || segments[1].isBlank()) return null
        return Details(segments[1], url.queryParameter("invite")?.ifBlank { null })
    }

    fun noteCopiedByApp(link: String) {
        copied = link.trim()
    }

    fun wasCopiedByApp(text: String): Boolean = text.trim() == copied
}
