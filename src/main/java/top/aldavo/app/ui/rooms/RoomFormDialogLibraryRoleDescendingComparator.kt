package top.aldavo.app.ui.rooms

import kotlin.comparisons.compareValues
import top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole

// Most recently used roles first, falling back to the creation time when never used.
class RoomFormDialogLibraryRoleDescendingComparator<T> : Comparator<LibraryRole> {
    /**
     * Arguments are swapped for newest-first order. A blank lastUsedAt falls back to createdAt,
     * and the strings compare lexicographically.
     */
    override fun compare(
        a: top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole,
        b: top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole,
    ): Int = compareValues(b.lastUsedAt.ifBlank { b.createdAt }, a.lastUsedAt.ifBlank { a.createdAt })
}
