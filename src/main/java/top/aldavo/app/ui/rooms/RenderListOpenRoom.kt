/*
 * Binds RoomsFragment.openRoom to one fragment as a Function1 of a room id, forwarding every
 * invoke to that fragment.
 */
package top.aldavo.app.ui.rooms

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RenderListOpenRoom(receiver: RoomsFragment) : FunctionReferenceImpl(1, receiver, RoomsFragment::class.java, "openRoom", "openRoom(Ljava/lang/String;)V", 0), Function1<String, Any?> {
    override fun invoke(roomId: String) {
        (this.receiver as RoomsFragment).openRoom(roomId)
    }
}
