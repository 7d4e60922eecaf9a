package top.aldavo.app.ui.chat

internal class MentionKeywordFilter(
    private val keyword: String
) : (String) -> Boolean {
    override fun invoke(it: String): Boolean {
        // Drops empty names. An empty keyword matches every non-empty name.
        return it.isNotEmpty() && it.contains(keyword, ignoreCase = true)
    }
}
