/*
 * Wraps a LibraryRole comparator and breaks its ties by ascending id, so equal roles still get a
 * fixed order. For example, if the primary returns 0 for ids "b" and "a", "a" sorts first.
 */
package top.aldavo.app.ui.rooms

import kotlin.comparisons.compareValues
import top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole

class RoomFormDialogLibraryRoleThenByComparator<T>(private val comparator: Comparator<LibraryRole>) : Comparator<LibraryRole> {
    override fun compare(
        a: top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole,
        b: top.aldavo.app.ui.rooms.RoomFormDialog.LibraryRole,
    ): Int {
        val result = comparator.compare(a, b)
        if (result != 0) return result
        return compareValues(a.id, b.id)
    }
}
