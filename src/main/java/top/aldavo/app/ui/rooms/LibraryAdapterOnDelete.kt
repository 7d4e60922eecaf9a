/*
 * A library-item callback whose invocation does nothing and returns Unit.
 */
package top.aldavo.app.ui.rooms

import top.aldavo.app.ui.rooms.RoomsFragment.LibraryItem

object LibraryAdapterOnDelete : (LibraryItem) -> Unit {
    override fun invoke(it: LibraryItem) = Unit
}
