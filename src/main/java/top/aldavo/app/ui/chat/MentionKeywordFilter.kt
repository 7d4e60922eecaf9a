/*
 * Matches non-empty names that contain the keyword, ignoring case, so an empty keyword matches
 * every non-empty name.
 */
package top.aldavo.app.ui.chat

internal class MentionKeywordFilter(
    private val keyword: String
) : (String) -> Boolean {
    override fun invoke(name: String): Boolean {
        return name.isNotEmpty() && name.contains(keyword, ignoreCase = true)
    }
}
