/*
 * Supplies an empty string wherever the form expects a text-reader function.
 */
package top.aldavo.app.ui.rooms

internal object EmptyTextReader : () -> String {
    override fun invoke(): String = ""
}
