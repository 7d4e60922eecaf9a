/*
 * Refreshes a ten-line editor on every text change by calling
 * RoomFormDialog.bindTenLineEditorRefresh. The before and after callbacks do nothing.
 */
package top.aldavo.app.ui.rooms

import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class RoomFormDialogBindTenLineEditorWatcher internal constructor(
    private val input: EditText,
    private val expanded: Ref.BooleanRef,
    private val toggle: Button,
) : android.text.TextWatcher {
    override fun afterTextChanged(s: android.text.Editable?) = Unit

    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int,
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int,
    ) {
        // Runs on each edit, passing the shared expanded flag so the refresh sees the toggle state
        // that other handlers changed.
        RoomFormDialog.bindTenLineEditorRefresh(input, expanded, toggle)
    }

}
