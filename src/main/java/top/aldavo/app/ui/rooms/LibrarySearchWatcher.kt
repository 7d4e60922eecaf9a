/*
 * Debounces typing in the character library search box. Each edit cancels the refresh that is
 * still pending and schedules a new one 120 ms later. That refresh stores the query and re-renders
 * the library list. The pending Runnable is kept in the search view's tag, so only the last edit
 * within the window reaches renderLibrary.
 */
package top.aldavo.app.ui.rooms

import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import java.util.LinkedHashSet
import kotlin.jvm.internal.Ref
import top.aldavo.app.databinding.DialogRoomFormBinding

internal class LibrarySearchWatcher(
    private val b: DialogRoomFormBinding,
    private val libraryQuery: Ref.ObjectRef<String>,
    private val libraryRoles: Ref.ObjectRef<List<RoomFormDialog.LibraryRole>>,
    private val selectedLibraryRoleIds: LinkedHashSet<String>,
    private val libraryExpanded: Ref.BooleanRef,
    private val activity: AppCompatActivity
) : TextWatcher {
    override fun beforeTextChanged(
        s: CharSequence?,
        start: Int,
        count: Int,
        after: Int
    ) = Unit

    override fun onTextChanged(
        s: CharSequence?,
        start: Int,
        before: Int,
        count: Int
    ) = Unit

    override fun afterTextChanged(s: Editable?) {
        // The tag holds the refresh posted by the previous edit, if any; a tag that is not a
        // Runnable is left alone.
        val oldTag = b.characterLibrarySearch.tag
        (oldTag as? Runnable)?.let(b.characterLibrarySearch::removeCallbacks)
        val run = Runnable {
            // s is turned into a string only when the Runnable runs, and a null Editable becomes
            // an empty query.
            libraryQuery.element = s?.toString().orEmpty()
            RoomFormDialog.renderLibrary(libraryRoles, selectedLibraryRoleIds, b, libraryQuery, libraryExpanded, activity)
        }
        b.characterLibrarySearch.tag = run
        b.characterLibrarySearch.postDelayed(run, 120L)
    }
}
