/*
 * Binds RoomsFragment.editLibraryItem to one fragment as a Function1, so invoking it with a
 * LibraryItem forwards that item to the fragment's edit method.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderListEdit(receiver: RoomsFragment) : FunctionReferenceImpl(1, receiver, RoomsFragment::class.java, "editLibraryItem", "editLibraryItem(Ltop/aldavo/app/ui/rooms/RoomsFragment${'$'}LibraryItem;)V", 0), Function1<RoomsFragment.LibraryItem, Any?> {
    override fun invoke(item: RoomsFragment.LibraryItem) {
        (this.receiver as RoomsFragment).editLibraryItem(item)
    }
}
