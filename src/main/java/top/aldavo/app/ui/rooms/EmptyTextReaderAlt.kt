/*
 * Supplies an empty string as a text-reader function that never reads any input.
 */
package top.aldavo.app.ui.rooms

internal object EmptyTextReaderAlt : () -> String {
    override fun invoke(): String = ""
}
