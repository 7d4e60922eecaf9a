/*
 * Orders string keys by integer value, with non-numeric keys sorting as zero.
 */
package top.aldavo.app.ui.profile

internal class PricingSortComparator : Comparator<String> {
    override fun compare(a: String, b: String): Int = compareValues(a.toIntOrNull() ?: 0, b.toIntOrNull() ?: 0)
}
